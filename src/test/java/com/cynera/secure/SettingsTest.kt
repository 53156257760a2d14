/*
 * Robolectric tests of SettingsActivity that tap its rows and check the values stored in
 * AppSharedPreference and shown in its views. setUp runs TestHost.start before building the
 * activity, so each test begins with empty preferences. Tests that need other starting values set
 * them and then rebuild the activity. Inputs made through dialogs go through enter, and background
 * work is awaited by idling the main looper.
 */
package com.cynera.secure

import android.content.DialogInterface
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.ui.activities.MainActivity
import com.cynera.secure.ui.activities.PatternActivity
import com.cynera.secure.ui.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var preferences: AppSharedPreference
    private lateinit var settings: SettingsActivity

    @Before
    fun setUp() {
        // start has to come first: it clears the stored files and the singleton, so getInstance
        // builds a fresh instance over empty preferences.
        preferences = AppSharedPreference.getInstance(TestHost.start())
        // setup takes the activity through create, start and resume, so its views exist and
        // reflect the reset preferences.
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * An id missing from the layout makes findViewById give null, and the click then throws.
     */
    private fun click(id: Int) = settings.findViewById<View>(id).performClick()

    /** Opens the row's dialog, types the value and confirms it. */
    private fun enter(row: Int, value: String) {
        click(row)
        // The most recent dialog is taken to be the row's dialog, so the click must have opened it
        // at once.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search that checks children in index order and returns the first EditText.
        // It gives null when there is none, which the !! below turns into a failure.
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets whatever the confirmation posted to the main looper run before the caller reads the
        // preferences.
        TestHost.idle()
    }

    @Test
    fun lockSwitchAndTypeAreStoredAndPatternSetupOpens() {
        // Starting from cleared preferences, one tap turns the lock on and reveals its options.
        click(R.id.lockAppConstraintLayout)
        assertTrue(preferences.isAppMustLock)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.lockAppOptionsConstraintLayout).visibility)
        click(R.id.patternRadioButton)
        assertEquals(Constants.LockType.PATTERN.name, preferences.appLockType)
        // Robolectric records a started activity instead of launching it, and nextStartedActivity
        // takes it from that record.
        assertEquals(PatternActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutBiometricsTheOtherLockTypesStillWork() {
        Shadow.extract<ShadowBiometricManager>(settings.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // Rebuilt after turning authentication off, so the new activity's layout is built without
        // biometrics.
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The biometric option is left out of the view tree, not just hidden.
        assertNull(settings.findViewById<View>(R.id.biometricRadioButton))
        click(R.id.lockAppConstraintLayout)
        click(R.id.pinRadioButton)
        assertEquals(Constants.LockType.PIN.name, preferences.appLockType)
    }

    @Test
    fun turningTheLockOffSwitchesTheCalculatorOff() {
        preferences.isAppMustLock = true
        preferences.appLockType = Constants.LockType.PIN.name
        preferences.pin = "1234"
        preferences.isCalculatorViewEnabled = true
        // Rebuilt so that the activity starts with the lock on, a PIN of 1234 and the calculator
        // view on.
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(R.id.lockAppConstraintLayout)
        // The first tap turns the lock off and the second turns it back on. The asserts show that
        // the calculator stays off while the lock's options are shown again.
        click(R.id.lockAppConstraintLayout)
        assertFalse(preferences.isCalculatorViewEnabled)
        assertFalse(settings.findViewById<Switch>(R.id.enableCalculatorSwitch).isChecked)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.numberOfFailedAttemptsConstraintLayout).visibility)
    }

    @Test
    fun deleteAllFilesEmptiesEveryFolder() {
        // Each media type's folder is created and given one file named f, so every folder starts
        // non-empty.
        val folders = Constants.MediaType.values().map { settings.getFolderPath(it).apply { mkdirs(); File(this, "f").writeText("f") } }
        click(R.id.deleteAllFilesButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        // Deletion runs off the main thread, so this waits up to five seconds for the progress bar
        // to hide.
        TestHost.awaitProgressGone(settings.findViewById(R.id.progressBar))
        // The sizes must collapse to the single value 0; for example, [0, 0, 0, 0] gives [0].
        // Because list() is null for a folder that no longer exists, the !! also requires the
        // folders themselves to remain.
        assertEquals(listOf(0), folders.map { it.list()!!.size }.distinct())
        assertTrue(preferences.mustRefreshMainActivity)
    }

    @Test
    fun valuesOutsideTheirRangesAreRefused() {
        enter(R.id.numberOfFailedAttemptsConstraintLayout, "11")
        // 11 is refused and 3, the value found in cleared preferences, remains; 2 is then
        // accepted.
        assertEquals(3, preferences.numberOfFailedAttempts)
        enter(R.id.numberOfFailedAttemptsConstraintLayout, "2")
        assertEquals(2, preferences.numberOfFailedAttempts)

        enter(R.id.tryAgainAfterConstraintLayout, "0")
        // 0 is refused and 5, the value found in cleared preferences, remains; 300 is then stored.
        assertEquals(5, preferences.tryAgainAfter)
        enter(R.id.tryAgainAfterConstraintLayout, "300")
        assertEquals(300, preferences.tryAgainAfter)

        // SeekBar reports changes made from code to its listener as well, so this reaches the
        // stored value. A progress of 0 is stored as 1.
        settings.findViewById<SeekBar>(R.id.blurValueSeekBar).progress = 0
        assertEquals(1, preferences.lockScreenBlur)
    }

    @Test
    fun nightModeIsStoredAndForcedOnTheNextActivity() {
        click(R.id.nightModeConstraintLayout)
        assertTrue(preferences.nightModeEnabled)
        // The default night mode is a static AppCompatDelegate setting, so it outlives this
        // activity.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new MainActivity applies the stored setting as its own local night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, main.delegate.localNightMode)
        // A configuration change to day mode clears the stored night flag.
        main.onConfigurationChanged(Configuration(main.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL
        })
        assertEquals(false, preferences.nightModeEnabled)
        // Restores the static default so that later tests in the same JVM do not start in night
        // mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
