/*
 * Base activity that applies the saved night-mode preference, registers itself as the
 * application's current activity, and lays a lock overlay over the window when the app must lock.
 * lockApp picks a calculator overlay or a LockAppView and marks the app locked. Both the overlay's
 * removal callback and biometric success go through removeLockApp, which clears the flag and lets
 * the current media or main screen resume. Back presses are ignored while locked. A night-mode
 * configuration change is saved to preferences and rebuilds the task with MainActivity under the
 * current intent.
 */
package com.cynera.secure.ui.activities

import android.app.TaskStackBuilder
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.cynera.secure.R
import com.cynera.secure.app.AppController
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.cancelFullScreen
import com.cynera.secure.helper.extensions.screenshot
import com.cynera.secure.helper.extensions.showSnackBar
import com.cynera.secure.ui.views.CalculatorView
import com.cynera.secure.ui.views.LockAppView


open class BaseActivity : AppCompatActivity() {

    /**
     * Holds only the LockAppView overlay, so failed biometric attempts can be counted on it;
     * calculator overlays are never stored here.
     */
    private var lockAppView: LockAppView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as? AppController)?.let {
            it.currentActivity = this
            // localNightMode affects this activity only; when the preference is off, the activity
            // follows the system setting.
            if (AppSharedPreference.getInstance(this).nightModeEnabled) {
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            } else {
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        }
    }


    /**
     * Does nothing unless the app is not already locked and the preference says it must lock, so a
     * second overlay is not stacked on one already shown. Full screen on a media screen is
     * cancelled first, even when no lock follows.
     */
    fun lockApp() {
        (application as? AppController)?.let {
            val sharedPreference = AppSharedPreference.getInstance(this)
            val onLockApp = sharedPreference.isAppMustLock
            val currentActivity = it.currentActivity
            if (currentActivity is MediaViewActivity) {
                currentActivity.cancelFullScreen()
            }
            if (!it.isAppLocked && onLockApp) {
                // The calculator overlay is used only for a PIN lock with the calculator view
                // enabled; every other combination gets a LockAppView.
                if (sharedPreference.appLockType == Constants.LockType.PIN.name && sharedPreference.isCalculatorViewEnabled
                ) {
                    val calculatorView = CalculatorView(this)
                    calculatorView.addViewToWindow(this)
                    calculatorView.removeView = {
                        removeLockApp(calculatorView)
                    }
                } else {
                    val lockAppView = LockAppView(this)
                    // run() executes on the calling thread
                    Thread(Runnable {
                        // The screenshot of this activity is taken before the overlay is added and
                        // is handed to the lock view.
                        lockAppView.addViewToWindow(this, screenshot())
                    }).run()
                    lockAppView.setOnAuthBiometricUnlockButtonClick {
                        authBiometric(lockAppView)
                    }

                    lockAppView.setRemoveView {
                        removeLockApp(lockAppView)

                    }

                    this.lockAppView = lockAppView

                }
                // Set in both branches after the overlay is added, so later lockApp calls and back
                // presses see the app as locked.
                it.isAppLocked = true
            }


        }
    }


    /**
     * Accepts either overlay type as a ViewGroup. If removeViewImmediate throws
     * IllegalArgumentException, the catch skips the rest, so isAppLocked keeps its value.
     */
    fun removeLockApp(lockAppView: ViewGroup) {
        try {
            (application as? AppController)?.let {
                windowManager.removeViewImmediate(lockAppView)
                it.isAppLocked = false

                // After unlocking, media screens restart their player and the main screen shows
                // its list again; if the current activity is neither, this activity itself is
                // checked as a main screen.
                val currentActivity = it.currentActivity
                if (currentActivity is MediaViewActivity) {
                    currentActivity.initializeExoplayer()
                } else if (currentActivity is MainActivity) {
                    currentActivity.checkRecyclerViewIfMustHidden(false)
                } else if (this is MainActivity) {
                    this.checkRecyclerViewIfMustHidden(false)
                }

            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Errors count as a failed attempt on the stored lockAppView and show the error text; success
     * removes the overlay passed in, not the stored one.
     */
    fun authBiometric(lockAppView: LockAppView) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.title_biometric).format(getString(R.string.app_name)))
            .setSubtitle(getString(R.string.sup_title_biometric))
            .setDescription(getString(R.string.description_biometric))
            .setNegativeButtonText(getText(android.R.string.cancel)).build()


        // The callbacks run on the main thread's executor, so no thread is made for each prompt.
        val biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    runOnUiThread {
                        increaseNumberOfFailedAttemptsAndCheck()
                        showSnackBar(errString.toString())
                    }


                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    runOnUiThread {
                        removeLockApp(lockAppView)
                    }
                }
            })

        biometricPrompt.authenticate(promptInfo)
    }


    /**
     * Does nothing if this activity never showed a LockAppView.
     */
    fun increaseNumberOfFailedAttemptsAndCheck() {
        lockAppView?.increaseNumberOfFailedAttemptsAndCheck()
    }

    /**
     * Re-registering on every resume keeps currentActivity pointing at the foreground screen after
     * returning from another activity.
     */
    override fun onResume() {
        super.onResume()
        (application as AppController).currentActivity = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while this is still the current activity; another may already be shown.
        (application as AppController).let { if (it.currentActivity == this) it.currentActivity = null }
    }

    /**
     * Swallowed while locked; if the application is not an AppController, super is not called
     * either.
     */
    override fun onBackPressed() {
        (application as? AppController)?.let {
            if (!it.isAppLocked) {
                super.onBackPressed()
            }
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (this is MainActivity) {
            // Only MainActivity triggers the lock, 100 ms after its window is attached, through a
            // Handler on the current thread's looper.
            Handler().postDelayed({ lockApp() }, 100)
        }
    }

    companion object {
        const val LIGHT_MODE = "light"
        const val DARK_MODE = "dark"
    }


    /**
     * Reads the night bits of the current configuration; UI_MODE_NIGHT_UNDEFINED counts as not
     * dark.
     */
    fun isDarkTheme(): Boolean {
        /**
         * Current night mode value, extracted with the night mode mask
         */
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        /**
         * Return true if current mode in dark else return false
         */
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    fun applyTheme(theme: String) {
        when (theme) {
            LIGHT_MODE -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            DARK_MODE -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> {
                // For any other string: Android P and later follow the system, Lollipop up to O
                // use battery-saver mode, and older versions stay light.
                val mode =
                    if (isAtLeastP()) AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM else AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                AppCompatDelegate.setDefaultNightMode(
                    if (isAtLeastL()) mode else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only an explicit NO or YES updates the preference; an undefined night mode leaves it as
        // is, yet the app is relaunched in every case.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> {
                AppSharedPreference.getInstance(this).nightModeEnabled = false
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                AppSharedPreference.getInstance(this).nightModeEnabled = true
            }
        }
        relaunchApp()
    }

    /**
     * Builds a new back stack with MainActivity at the bottom and this activity's launching intent
     * on top.
     */
    fun relaunchApp() {
        TaskStackBuilder.create(this)
            .addNextIntent(Intent(this, MainActivity::class.java))
            .addNextIntent(intent)
            .startActivities()
    }


    private fun isAtLeastP() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    private fun isAtLeastL() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
