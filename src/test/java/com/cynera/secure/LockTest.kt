/*
 * Robolectric tests of setting a pattern or PIN, and of the lock overlays on MainActivity.
 * Preferences are fetched in setUp and changed before an activity is built, so the activity sees
 * them when it is created. Overlays are read from the views Robolectric's window manager holds. A
 * locked activity must have exactly one and hide its list until it is unlocked. The tests cover
 * confirmation mismatches, unlocking by pattern, PIN and calculator, locking again after a stop,
 * the biometric prompt and the wait after failed attempts.
 */
package com.cynera.secure

import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricFragment
import com.andrognito.patternlockview.PatternLockView
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import com.cynera.secure.ui.activities.MainActivity
import com.cynera.secure.ui.activities.PatternActivity
import com.cynera.secure.ui.activities.PinActivity
import com.cynera.secure.ui.views.CalculatorView
import com.cynera.secure.ui.views.LockAppView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var preferences: AppSharedPreference

    @Before
    fun setUp() {
        preferences = AppSharedPreference.getInstance(TestHost.start())
    }

    /** Joins the dots, given by index (row × 3 + column), with one stroke. */
    private fun draw(view: PatternLockView, vararg dots: Int) {
        val time = SystemClock.uptimeMillis()
        // Dot 5 is row 1, column 2, so the touch lands at x = 2.5 × width / 3 and y = 1.5 × height
        // / 3, the centre of that cell. The first dot is pressed and each later one is reached by
        // a move.
        dots.forEachIndexed { i, dot ->
            val x = (dot % 3 + 0.5f) * view.width / 3
            val y = (dot / 3 + 0.5f) * view.height / 3
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    private fun overlays(controller: ActivityController<*>) =
        Shadow.extract<ShadowWindowManagerImpl>(controller.get().windowManager).views
            .filter { (it is LockAppView || it is CalculatorView) && it.isAttachedToWindow && it.context == controller.get() }

    private fun lockedMainActivity(type: Constants.LockType): ActivityController<MainActivity> {
        preferences.isAppMustLock = true
        preferences.appLockType = type.name
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.idle(200)
        assertEquals(1, overlays(controller).size)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.recyclerView).visibility)
        return controller
    }

    private fun assertUnlocked(controller: ActivityController<MainActivity>) {
        TestHost.idle()
        assertTrue(overlays(controller).isEmpty())
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.recyclerView).visibility)
    }

    @Test
    fun patternIsSetAndConfirmedOrRefusedOnMismatch() {
        val activity = Robolectric.buildActivity(PatternActivity::class.java).setup().get()
        TestHost.idle()
        val view = activity.findViewById<PatternLockView>(R.id.patternLockView)
        val action = activity.findViewById<TextView>(R.id.actionButton)
        // Three dots leave the action hidden and four show it. A different four-dot confirmation
        // gives "try again", and the matching one is stored as "0125".
        draw(view, 0, 1, 2)
        assertEquals(View.GONE, action.visibility)
        draw(view, 0, 1, 2, 5)
        assertEquals(View.VISIBLE, action.visibility)
        action.performClick()
        draw(view, 0, 1, 2, 4)
        assertEquals(activity.getString(R.string.button_try_again), action.text)
        action.performClick()
        draw(view, 0, 1, 2, 5)
        action.performClick()
        draw(view, 0, 1, 2, 5)
        assertEquals(activity.getString(R.string.button_done), action.text)
        action.performClick()
        assertEquals("0125", preferences.pattern)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pinIsSetAndConfirmedOrRefusedOnMismatch() {
        val activity = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.pinTextInputEditText)
        val action = activity.findViewById<View>(R.id.actionButton)
        // Three digits keep the action hidden. A mismatched confirmation shows the mismatch title
        // and stores nothing, and only a matching one stores "1234".
        field.setText("123")
        assertEquals(View.GONE, action.visibility)
        field.setText("1234")
        action.performClick()
        field.setText("9999")
        action.performClick()
        assertEquals(activity.getString(R.string.text_view_title_not_match_pin), activity.findViewById<TextView>(R.id.pinTitleTextView).text)
        assertNull(preferences.pin)
        field.setText("1234")
        action.performClick()
        assertEquals("1234", preferences.pin)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backgroundLocksAndTheStoredPatternUnlocks() {
        preferences.pattern = "0125"
        val controller = lockedMainActivity(Constants.LockType.PATTERN)
        val lockView = overlays(controller).single() as LockAppView
        // A rotation keeps the content hidden behind the lock.
        controller.get().onConfigurationChanged(Configuration(controller.get().resources.configuration))
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.recyclerView).visibility)
        draw(lockView.findViewById(R.id.lockPatternLockView), 0, 1, 2, 5)
        assertUnlocked(controller)

        // After a pause and stop, a lock overlay is back on the activity.
        controller.pause().stop()
        TestHost.idle(1000)
        assertEquals(1, overlays(controller).size)
    }

    @Test
    fun biometricLockAsksForTheBiometricPrompt() {
        val controller = lockedMainActivity(Constants.LockType.BIOMETRIC)
        overlays(controller).single().findViewById<View>(R.id.biometricUnlockButton).performClick()
        TestHost.idle()
        // The button starts the biometric prompt, which adds its fragment to the activity.
        assertTrue(controller.get().supportFragmentManager.fragments.any { it is BiometricFragment })
    }

    @Test
    fun wrongPinsCountAndTheLimitMakesTheUserWait() {
        preferences.pin = "1234"
        // With a limit of 2, two wrong entries confirmed with the done action start the wait and
        // store its moment.
        preferences.numberOfFailedAttempts = 2
        val controller = lockedMainActivity(Constants.LockType.PIN)
        val lockView = overlays(controller).single()
        val field = lockView.findViewById<EditText>(R.id.lockPinEditText)
        repeat(2) {
            field.setText("0000")
            field.onEditorAction(0)
        }
        assertFalse(field.isEnabled)
        assertTrue(preferences.lastTimeOfFailedAttempts > 0)

        // Once the wait has passed, input is accepted again.
        preferences.lastTimeOfFailedAttempts = 0
        TestHost.idle(1000)
        assertTrue(field.isEnabled)
        // The right PIN unlocks as it is typed, without the done action.
        field.setText("1234")
        assertUnlocked(controller)
    }

    @Test
    fun calculatorCalculatesAndTheStoredPinUnlocks() {
        preferences.pin = "1234"
        // With the calculator enabled, the PIN lock shows a CalculatorView instead of the lock
        // view.
        preferences.isCalculatorViewEnabled = true
        val controller = lockedMainActivity(Constants.LockType.PIN)
        val calculator = overlays(controller).single() as CalculatorView
        fun press(vararg ids: Int) = ids.forEach { calculator.findViewById<View>(it).performClick() }
        val input = calculator.findViewById<EditText>(R.id.inputEditText)
        // Keys 1, 2, +, 3, = compute 12 + 3, shown as "15.0"; four deletes clear it before 2 ÷ 4
        // gives "0.5".
        press(R.id.oneTextView, R.id.twoTextView, R.id.plusTextView, R.id.threeTextView, R.id.equalTextView)
        assertEquals("15.0", input.text.toString())
        repeat(4) { press(R.id.deleteTextView) }
        press(R.id.twoTextView, R.id.divTextView, R.id.fourTextView, R.id.equalTextView)
        assertEquals("0.5", input.text.toString())
        repeat(3) { press(R.id.deleteTextView) }
        // An operator after a lone dot is not added, so only "." remains.
        press(R.id.dotTextView, R.id.plusTextView)
        assertEquals(".", input.text.toString())
        press(R.id.deleteTextView)
        // Typing the stored PIN on the calculator keys removes the overlay.
        press(R.id.oneTextView, R.id.twoTextView, R.id.threeTextView, R.id.fourTextView)
        assertUnlocked(controller)

        // With no PIN stored, the calculator gives way at once.
        preferences.pin = null
        // With no PIN stored, locking again removes the calculator at once.
        controller.get().lockApp()
        assertUnlocked(controller)
    }
}
