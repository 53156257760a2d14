/*
 * Settings screen for the app lock and stored-file options. It reads each value from
 * AppSharedPreference into the widgets, then attaches listeners that write every user change
 * straight back to the preferences, with no separate save step. setComponentsValue runs once from
 * onCreate and mostly restores a widget before attaching its listener, so opening the screen does
 * not trigger the save, lock-type or relaunch logic. Three rows (failed attempts, try-again delay,
 * blur) are hidden while the calculator view is enabled, and the calculator row is shown only with
 * the PIN lock. Choosing a lock type may open PinActivity or PatternActivity, and deleting all
 * files runs on a background thread behind a confirmation dialog.
 */
package com.cynera.secure.ui.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.cynera.secure.R
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.helper.extensions.showSnackBar

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // All widget setup and listener wiring happen in this one call, after the layout is
        // inflated, because findViewById needs the content view in place.
        setComponentsValue()
    }

    /**
     * Order matters here. The saved state of the lock switch, radio buttons, calculator switch,
     * blur seek bar and night-mode switch is applied before their listeners are attached. Because
     * of that, opening the screen neither rewrites preferences, launches PinActivity or
     * PatternActivity, nor relaunches the app. Moving a restore line below its listener would run
     * those side effects on every open.
     */
    private fun setComponentsValue() {
        title = getString(R.string.title_activity_settings)
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val appNameTextView = findViewById<TextView>(R.id.appNameTextView)
        appNameTextView.text = String.format(getString(R.string.app_name_with_version),getString(R.string.app_name),"1.0010")

        val lockAppSwitch = findViewById<Switch>(R.id.lockAppSwitch)
        lockAppSwitch.isChecked = AppSharedPreference.getInstance(this).isAppMustLock
        // When the lock is off, nothing here is checked or made visible, so what shows depends on
        // the layout's own defaults.
        if (findViewById<Switch>(R.id.lockAppSwitch).isChecked)
        {
            findViewById<ConstraintLayout>(R.id.lockAppOptionsConstraintLayout).visibility = View.VISIBLE
            // The stored appLockType is compared with LockType enum names. A missing or
            // unrecognised value checks no radio button.
            if (AppSharedPreference.getInstance(this).appLockType == Constants.LockType.BIOMETRIC.name)
                findViewById<RadioButton>(R.id.biometricRadioButton).isChecked = true
            else if (AppSharedPreference.getInstance(this).appLockType == Constants.LockType.PATTERN.name)
                findViewById<RadioButton>(R.id.patternRadioButton).isChecked = true
            else if (AppSharedPreference.getInstance(this).appLockType == Constants.LockType.PIN.name)
            {
                findViewById<RadioButton>(R.id.pinRadioButton).isChecked = true
                // The calculator row belongs only to the PIN lock, so it is revealed only in this
                // branch.
                findViewById<ConstraintLayout>(R.id.enableCalculatorViewConstraintLayout).visibility = View.VISIBLE
            }
        }

        // Biometric is removed after the saved choice is restored, so a stored BIOMETRIC type on a
        // device that can no longer authenticate leaves no radio button checked. Later lookups of
        // the removed button find nothing.
        if (BiometricManager.from(this).canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS)
            findViewById<RadioGroup>(R.id.lockAppRadioGroup).removeView(findViewById<RadioButton>(R.id.biometricRadioButton))

        // lock app con
        findViewById<ConstraintLayout>(R.id.lockAppConstraintLayout).setOnClickListener{
            // Tapping the whole row flips the switch, which fires the switch listener below, so
            // row and switch share one code path.
            findViewById<Switch>(R.id.lockAppSwitch).isChecked = !findViewById<Switch>(R.id.lockAppSwitch).isChecked
        }
        // lock app switch
        findViewById<Switch>(R.id.lockAppSwitch).setOnCheckedChangeListener { _, checked ->
            if (checked)
            {
                // When the lock is turned on, the calculator row comes back only if PIN is already
                // the checked type.
                findViewById<ConstraintLayout>(R.id.lockAppOptionsConstraintLayout).visibility = View.VISIBLE
                if (findViewById<RadioButton>(R.id.pinRadioButton).isChecked)
                    findViewById<ConstraintLayout>(R.id.enableCalculatorViewConstraintLayout).visibility = View.VISIBLE
            }
            else
            {
                findViewById<ConstraintLayout>(R.id.lockAppOptionsConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.enableCalculatorViewConstraintLayout).visibility = View.GONE

                // also we should set sharePreference for calculator view enabled, and the switch
                AppSharedPreference.getInstance(this).isCalculatorViewEnabled = false
                // Setting the switch to false fires its listener only if it was on. That listener
                // writes false again and makes the three lock-screen rows visible.
                findViewById<Switch>(R.id.enableCalculatorSwitch).isChecked = false
            }

            // The lock flag is stored after the visibility updates, in both the on and off cases.
            AppSharedPreference.getInstance(this).isAppMustLock = checked
        }
        // lock app radio group
        findViewById<RadioGroup>(R.id.lockAppRadioGroup).setOnCheckedChangeListener { _, i ->
            // if selected lock type is Pattern
            if (i == findViewById<RadioButton>(R.id.patternRadioButton).id)
                checkPattern()
            // if selected lock type is Pin
            else if (i == findViewById<RadioButton>(R.id.pinRadioButton).id)
                checkPin()
            // if selected lock type is Biometric
            else if (i == findViewById<RadioButton>(R.id.biometricRadioButton)?.id)
                checkBiometric()
        }
        // Each radio button also has its own listener for visibility, separate from the group
        // listener that stores the type, and both run on a change. Unchecking PIN also clears the
        // calculator view, since that view exists only for PIN.
        findViewById<RadioButton>(R.id.pinRadioButton).setOnCheckedChangeListener { _, checked ->
            if (checked)
            {
                findViewById<ConstraintLayout>(R.id.enableCalculatorViewConstraintLayout).visibility = View.VISIBLE
                // The calculator view takes the place of the three rows: they are hidden while it
                // is enabled and shown otherwise.
                if (AppSharedPreference.getInstance(this).isCalculatorViewEnabled)
                {
                    findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.GONE
                }
                else
                {
                    findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.VISIBLE
                }
            }
            else
            {
                findViewById<ConstraintLayout>(R.id.enableCalculatorViewConstraintLayout).visibility = View.GONE
                AppSharedPreference.getInstance(this).isCalculatorViewEnabled = false
                findViewById<Switch>(R.id.enableCalculatorSwitch).isChecked = false
            }
        }
        // Pattern and biometric only show the three rows. When leaving PIN, the PIN button's
        // unchecked branch has already cleared the calculator switch.
        findViewById<RadioButton>(R.id.patternRadioButton).setOnCheckedChangeListener { _, checked ->
            if (checked)
            {
                findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.VISIBLE
            }
        }
        // The biometric button may already have been removed, in which case the lookup is null and
        // no listener is attached.
        findViewById<RadioButton>(R.id.biometricRadioButton)?.setOnCheckedChangeListener { _, checked ->
            if (checked)
            {
                findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.VISIBLE
            }
        }

        // This is restored before the switch's listener is attached, so it does not write the
        // preference back. The three rows' visibility is therefore set directly below instead of
        // through that listener.
        findViewById<Switch>(R.id.enableCalculatorSwitch).isChecked = AppSharedPreference.getInstance(this).isCalculatorViewEnabled
        if (AppSharedPreference.getInstance(this).isCalculatorViewEnabled)
        {
            findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.GONE
        }
        else
        {
            findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.VISIBLE
        }
        // enable calculator view con
        findViewById<ConstraintLayout>(R.id.enableCalculatorViewConstraintLayout).setOnClickListener {
            findViewById<Switch>(R.id.enableCalculatorSwitch).isChecked = !findViewById<Switch>(R.id.enableCalculatorSwitch).isChecked
        }
        // enable calculator view switch
        findViewById<Switch>(R.id.enableCalculatorSwitch).setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreference.getInstance(this).isCalculatorViewEnabled = isChecked
            // The preference is written first, then the three rows toggle: on hides them and off
            // shows them. This is the same rule used by the PIN listener and the restore code
            // above.
            if (isChecked)
            {
                findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.GONE
            }
            else
            {
                findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.appLockScreenBackgroundBlurConstraintLayout).visibility = View.VISIBLE
            }
        }


        // The change-pattern and change-PIN rows open the setup activity even when a pattern or
        // PIN is already stored. checkPattern and checkPin, by contrast, open it only when none
        // exists.
        findViewById<ConstraintLayout>(R.id.changePatternConstraintLayout)
            .setOnClickListener {
                setPattern()
            }

        findViewById<ConstraintLayout>(R.id.changePinConstraintLayout)
            .setOnClickListener {
                setPin()
            }

        findViewById<ConstraintLayout>(R.id.deleteFileAfterMovedToAppConstraintLayout)
            .setOnClickListener {
                findViewById<CheckBox>(R.id.deleteFileAfterMovedToAppCheckBox).isChecked = !findViewById<CheckBox>(R.id.deleteFileAfterMovedToAppCheckBox).isChecked
            }
        // This listener is attached before the saved value is restored on the next statement, so
        // restoring writes the same value back to mustDeleteFile.
        findViewById<CheckBox>(R.id.deleteFileAfterMovedToAppCheckBox)
            .setOnCheckedChangeListener { _, isChecked ->
                AppSharedPreference.getInstance(this).mustDeleteFile = isChecked
            }
        // A null stored value is shown as unchecked.
        findViewById<CheckBox>(R.id.deleteFileAfterMovedToAppCheckBox).isChecked = AppSharedPreference.getInstance(this).mustDeleteFile ?: false

        // delete all files button
        findViewById<MaterialButton>(R.id.deleteAllFilesButton)
            .setOnClickListener {
                showDeleteAllFilesAlert()
            }

        // The progress bar is made visible only while deleteAllFiles is running.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        // SeekBar.min exists only from API 26, so older devices keep a minimum of 0. That is why
        // onProgressChanged handles 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // for Android 8.0 (O) and above
            findViewById<SeekBar>(R.id.blurValueSeekBar).min = 1
        }
        // The range is 1 to 25, or 0 to 25 below API 26.
        findViewById<SeekBar>(R.id.blurValueSeekBar).max = 25
        findViewById<TextView>(R.id.blurPreviewTextView).text = AppSharedPreference.getInstance(this).lockScreenBlur.toString()
        // Progress is set before the listener is attached, so this does not rewrite
        // lockScreenBlur.
        findViewById<SeekBar>(R.id.blurValueSeekBar).progress = AppSharedPreference.getInstance(this).lockScreenBlur
        findViewById<SeekBar>(R.id.blurValueSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Each step while dragging is written to preferences immediately. There is no save on
            // release, which is why the two tracking callbacks are empty.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
            {
                findViewById<TextView>(R.id.blurPreviewTextView).text = progress.toString()
                // For example, progress 0 stores 1, while progress 12 stores 12.
                if (progress == 0)
                {
                    // the stored blur value is never below 1
                    AppSharedPreference.getInstance(this@SettingsActivity).lockScreenBlur = 1
                }
                else
                    AppSharedPreference.getInstance(this@SettingsActivity).lockScreenBlur = progress

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}

        })

        // This is read once and used both for the preview text and as the format argument of the
        // try-again label.
        val numberOfFailedAttempts = AppSharedPreference.getInstance(this).numberOfFailedAttempts

        // set number of failed attempts
        findViewById<ConstraintLayout>(R.id.numberOfFailedAttemptsConstraintLayout).setOnClickListener {
            showChangeNumberOfFailedAttemptsDialog()
        }
        findViewById<TextView>(R.id.numberOfFailedAttemptsPreviewTextView).text = numberOfFailedAttempts.toString()

        // try again after
        findViewById<ConstraintLayout>(R.id.tryAgainAfterConstraintLayout).setOnClickListener {
            showChangeValueTryAgainAfterDialog()
        }
        // The try-again label embeds the failed-attempt count, so setNumberOfFailedAttempts
        // rebuilds this label whenever the count changes.
        findViewById<TextView>(R.id.tryAgainAfterTextView).text = String.format(getString(R.string.text_view_try_again_after,numberOfFailedAttempts))
        // The stored tryAgainAfter value fills the preview's format placeholder.
        findViewById<TextView>(R.id.tryAgainAfterPreviewTextView).text = String.format(getString(R.string.text_view_try_again_after_preview),AppSharedPreference.getInstance(this).tryAgainAfter)

        // night mode switch
        findViewById<ConstraintLayout>(R.id.nightModeConstraintLayout).setOnClickListener {
            findViewById<Switch>(R.id.nightModeSwitch).isChecked = !findViewById<Switch>(R.id.nightModeSwitch).isChecked
        }
        // The switch shows on if either the stored flag or isDarkTheme() is true. It is set before
        // the listener is attached so that opening the screen does not relaunch the app.
        findViewById<Switch>(R.id.nightModeSwitch).isChecked = AppSharedPreference.getInstance(this).nightModeEnabled || isDarkTheme()
        findViewById<Switch>(R.id.nightModeSwitch).setOnCheckedChangeListener { _, isChecked ->
            AppSharedPreference.getInstance(this).nightModeEnabled = isChecked
            if (isChecked)
                // Each toggle stores the flag, applies the matching theme and then calls
                // relaunchApp.
                applyTheme(DARK_MODE)
            else
                applyTheme(LIGHT_MODE)
            // now we should relaunch app
            relaunchApp()
        }
    }

    /**
     * Asks for confirmation before deleteAllFiles. Because of setCancelable(false), a back press
     * or an outside tap does not dismiss the dialog, so the user must pick OK or Cancel.
     */
    private fun showDeleteAllFilesAlert()
    {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setTitle(android.R.string.dialog_alert_title)
        builder.setMessage(getString(R.string.delete_all_files_alert_message))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                    deleteAllFiles()
                })
            .setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                })
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    /**
     * Opens a numeric input prefilled with the currently displayed count. OK passes the raw text
     * to setNumberOfFailedAttempts, which does the validation, and Cancel discards it.
     */
    private fun showChangeNumberOfFailedAttemptsDialog()
    {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.text_view_number_of_failed_attempts))

        // Set up the input
        val input = EditText(this)
        input.gravity = Gravity.CENTER
        input.setText(findViewById<TextView>(R.id.numberOfFailedAttemptsPreviewTextView).text)
        // The number input type limits the keyboard, but empty text can still be submitted, and
        // the toIntOrNull fallback handles it.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(input)

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
            setNumberOfFailedAttempts(input.text.toString())
        })
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }

        builder.show()
    }

    /**
     * Works the same way for the retry delay, but it is prefilled from the stored value rather
     * than the preview, because the preview holds a formatted string.
     */
    private fun showChangeValueTryAgainAfterDialog()
    {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(findViewById<TextView>(R.id.tryAgainAfterTextView).text)

        // Set up the input
        val value = AppSharedPreference.getInstance(this).tryAgainAfter.toString()
        val input = EditText(this)
        input.gravity = Gravity.CENTER
        input.setText(value)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(input)

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
            setValueTryAgainAfter(input.text.toString())
        })
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }

        builder.show()
    }

    /**
     * Accepts 2 through 10, and non-numeric or empty text becomes 0 and is rejected. For example,
     * "3" stores 3 and updates both the preview and the try-again label, while "1" or "11" changes
     * nothing and shows the error snackbar.
     */
    private fun setNumberOfFailedAttempts(value : String)
    {
        val integer = value.toIntOrNull() ?: 0
        if (integer in 2..10)
        {
            AppSharedPreference.getInstance(this).numberOfFailedAttempts = integer
            // The preview shows the text as the user typed it.
            findViewById<TextView>(R.id.numberOfFailedAttemptsPreviewTextView).text = value
            findViewById<TextView>(R.id.tryAgainAfterTextView).text = String.format(getString(R.string.text_view_try_again_after,integer))
        }
        else
            showSnackBar(getString(R.string.error_number_of_failed_attempts))
    }

    /**
     * Accepts 1 through 300. Input such as "", "0" or "301" shows the error snackbar and stores
     * nothing, while "45" stores 45 and re-reads it for the preview.
     */
    private fun setValueTryAgainAfter(value : String)
    {
        val integer = value.toIntOrNull() ?: 0
        if (integer in 1..300)
        {
            AppSharedPreference.getInstance(this).tryAgainAfter = integer
            findViewById<TextView>(R.id.tryAgainAfterPreviewTextView).text = String.format(getString(R.string.text_view_try_again_after_preview),AppSharedPreference.getInstance(this).tryAgainAfter)
        }
        else
            showSnackBar(getString(R.string.error_value_of_try_again))
    }

    /**
     * The progress bar is shown on the UI thread before the worker thread starts, so the file
     * deletion itself runs off the main thread.
     */
    private fun deleteAllFiles()
    {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // delete all files
        Thread(Runnable {
            val imageFolder = getFolderPath(Constants.MediaType.IMAGE)
            val videoFolder = getFolderPath(Constants.MediaType.VIDEO)
            val audioFolder = getFolderPath(Constants.MediaType.AUDIO)
            val documentFolder = getFolderPath(Constants.MediaType.DOCUMENT)
            // listFiles returns null when a folder is missing or cannot be read; the empty-array
            // fallback lets the loops below simply skip it.
            val listOfImageFile = imageFolder.listFiles() ?: emptyArray()
            val listOfVideoFile = videoFolder.listFiles() ?: emptyArray()
            val listOfAudioFile = audioFolder.listFiles() ?: emptyArray()
            val listOfDocumentFile = documentFolder.listFiles() ?: emptyArray()

            // Only the direct entries of each folder are deleted. File.delete removes a
            // subdirectory only if it is empty, and each boolean result is ignored.
            for (i in listOfImageFile.indices)
                listOfImageFile[i].delete()
            for (j in listOfVideoFile.indices)
                listOfVideoFile[j].delete()
            for (k in listOfAudioFile.indices)
                listOfAudioFile[k].delete()
            for (l in listOfDocumentFile.indices)
                listOfDocumentFile[l].delete()

            // View changes must happen on the UI thread, so the flag is set and the progress bar
            // hidden here, after all four loops have finished.
            runOnUiThread {
                AppSharedPreference.getInstance(this).mustRefreshMainActivity = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }).start()
    }

    // pattern lock activity
    private fun checkPattern()
    {
        // The type is stored first. PatternActivity opens only if no pattern is stored yet, so
        // switching back to a pattern that already exists needs no re-entry.
        AppSharedPreference.getInstance(this).appLockType = Constants.LockType.PATTERN.name
        if (AppSharedPreference.getInstance(this).pattern == null)
            setPattern()
    }

    // pin lock activity
    private fun checkPin()
    {
        // The type is stored first, and PinActivity opens only when no PIN is stored yet.
        AppSharedPreference.getInstance(this).appLockType = Constants.LockType.PIN.name
        if (AppSharedPreference.getInstance(this).pin == null)
            setPin()
    }

    // biometric
    private fun checkBiometric()
    {
        // Biometric needs no stored secret here, so only the type is saved.
        AppSharedPreference.getInstance(this).appLockType = Constants.LockType.BIOMETRIC.name
    }

    // set new pin
    private fun setPin()
    {
        // Reached both from checkPin, when no PIN exists, and from the change-PIN row.
        startActivity(
            Intent(this, PinActivity::class.java)
        )
    }

    // set new pattern
    private fun setPattern()
    {
        startActivity(
            Intent(this, PatternActivity::class.java)
        )
    }

    /**
     * The up arrow behaves like back, and every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId)
    {
        android.R.id.home -> {
            onBackPressed()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }
}
