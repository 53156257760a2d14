/*
 * Shows one unlock input, chosen by the stored lock type, over a blurred screenshot as a panel on
 * the activity window. setupViews wires pattern comparison, PIN checks or the biometric button to
 * callbacks the owner sets; a match calls removeView. Wrong entries go through
 * increaseNumberOfFailedAttemptsAndCheck, which stores the time once the limit is reached.
 * checkWaitTime then disables every input and re-runs itself on the main handler until the wait
 * ends. Unlocking and the biometric button do nothing until setRemoveView and
 * setOnAuthBiometricUnlockButtonClick are called.
 */
package com.cynera.secure.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.cynera.secure.R
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import kotlinx.android.synthetic.main.view_lock_app.view.*
import kotlin.math.max
import kotlin.math.min

/**
 * The lock overlay for pattern, PIN and biometric locks, over a blurred screenshot of the app.
 */
class LockAppView(context: Context) : FrameLayout(context) {

    private val sharedPreference = AppSharedPreference.getInstance(context)
    /**
     * Runs the countdown ticks on the main thread; its queue is cleared on every check and on
     * detach.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var removeView: (() -> Unit)? = null
    private var onAuthBiometricUnlockButtonClick: (() -> Unit)? = null
    /**
     * Kept only in memory, so a new view starts from zero; only the moment of the last lockout is
     * stored.
     */
    private var failedAttempts = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_lock_app, this)
        setupViews()
        // Run at creation so that a wait stored earlier, even before a restart, keeps the inputs
        // disabled at once.
        checkWaitTime()
    }

    fun setRemoveView(removeView: () -> Unit) {
        this.removeView = removeView
    }

    fun setOnAuthBiometricUnlockButtonClick(onClick: () -> Unit) {
        onAuthBiometricUnlockButtonClick = onClick
    }

    private fun setupViews() {
        // Any stored type other than the PATTERN or PIN names, null included, shows the biometric
        // button.
        when (sharedPreference.appLockType) {
            Constants.LockType.PATTERN.name -> {
                lockPatternLockView.visibility = View.VISIBLE
                lockPatternLockView.addPatternLockListener(object : PatternLockViewListener {
                    override fun onStarted() = Unit

                    override fun onProgress(progressPattern: List<PatternLockView.Dot>) = Unit

                    override fun onComplete(pattern: List<PatternLockView.Dot>) {
                        // The drawn dots are turned into a string and compared with the stored
                        // pattern; a null stored pattern never matches.
                        if (PatternLockUtils.patternToString(lockPatternLockView, pattern) == sharedPreference.pattern) {
                            removeView?.invoke()
                        } else {
                            lockPatternLockView.viewMode = PatternLockView.PatternViewMode.WRONG
                            increaseNumberOfFailedAttemptsAndCheck()
                        }
                    }

                    override fun onCleared() = Unit
                })
            }
            Constants.LockType.PIN.name -> {
                lockPinEditText.visibility = View.VISIBLE
                lockPinEditText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                    override fun afterTextChanged(editable: Editable?) {
                        // Checked on every change, so typing the right PIN unlocks without the
                        // done key, and a partial entry is never counted as a failure.
                        if (editable.toString() == sharedPreference.pin) removeView?.invoke()
                    }
                })
                // The keyboard's done action with anything but the PIN is a failed attempt.
                lockPinEditText.setOnEditorActionListener { _, _, _ ->
                    if (lockPinEditText.text.isNotEmpty()) {
                        lockPinEditText.setText("")
                        increaseNumberOfFailedAttemptsAndCheck()
                    }
                    // Returning true marks the action as handled, so no default editor action
                    // follows.
                    true
                }
            }
            else -> {
                biometricUnlockButton.visibility = View.VISIBLE
                biometricUnlockButton.setOnClickListener { onAuthBiometricUnlockButtonClick?.invoke() }
            }
        }
    }

    /**
     * Counts a failed attempt. At the set number of attempts, input is refused for the set time,
     * counted from a stored moment so that the wait survives a restart; then the count starts over.
     */
    fun increaseNumberOfFailedAttemptsAndCheck() {
        // With a limit of 3, the second failure shows 1 attempt left. The third resets the count,
        // stores the moment and starts the wait.
        failedAttempts++
        if (failedAttempts >= sharedPreference.numberOfFailedAttempts) {
            failedAttempts = 0
            sharedPreference.lastTimeOfFailedAttempts = System.currentTimeMillis()
            checkWaitTime()
        } else {
            lockMessageTextView.text = context.getString(R.string.text_view_wrong_input,
                sharedPreference.numberOfFailedAttempts - failedAttempts)
        }
    }

    private fun checkWaitTime() {
        // Any pending tick is dropped so that only one countdown loop runs at a time.
        handler.removeCallbacksAndMessages(null)
        // With tryAgainAfter 30 and now 12.5 s after the stored moment, waitMillis is 17500. The
        // message rounds up to 18 s and the next check follows in 1000 ms. At 400 ms left, it
        // shows 1 and rechecks after exactly 400 ms. A stored moment of 0 gives a negative value
        // and no wait.
        val waitMillis = sharedPreference.lastTimeOfFailedAttempts +
                sharedPreference.tryAgainAfter * 1000L - System.currentTimeMillis()
        val waiting = waitMillis > 0
        lockPatternLockView.isEnabled = !waiting
        lockPinEditText.isEnabled = !waiting
        biometricUnlockButton.isEnabled = !waiting
        if (waiting) {
            lockMessageTextView.text = context.getString(R.string.text_view_wait, (waitMillis + 999) / 1000)
            handler.postDelayed({ checkWaitTime() }, min(waitMillis, 1000L))
        } else {
            lockMessageTextView.setText(R.string.text_view_unlock_message)
        }
    }

    // Adds the view as a full-screen application panel over the activity window, with the blurred
    // screenshot behind the input. The caller removes it from the same WindowManager.
    fun addViewToWindow(activity: FragmentActivity, bitmap: Bitmap?) {
        // Blurred with the stored radius; without a bitmap the layout's own background stays.
        bitmap?.let { lockBackgroundImageView.setImageBitmap(blur(it, sharedPreference.lockScreenBlur)) }
        // An application panel sits above the activity window, which supplies its token through
        // the activity's WindowManager.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        )
        activity.windowManager.addView(this, layoutParams)
    }

    override fun onDetachedFromWindow() {
        // Stops the countdown so the handler no longer calls into a view that has left the window.
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * A box blur of the given radius, run across then down a quarter-size copy of the bitmap.
     */
    private fun blur(source: Bitmap, radius: Int): Bitmap {
        // Working on a quarter-size copy makes each pass cheaper and the blur look four times
        // wider when stretched back. max(1, …) keeps at least one pixel for bitmaps under 4 px.
        val scaled = Bitmap.createScaledBitmap(source, max(1, source.width / 4), max(1, source.height / 4), true)
        val width = scaled.width
        val height = scaled.height
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        // The first pass runs along rows and the second down columns; the two one-dimensional
        // passes together average a (2r+1)×(2r+1) box.
        boxBlur(pixels, height, width, radius) { line, i -> line * width + i }
        boxBlur(pixels, width, height, radius) { line, i -> i * width + line }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun boxBlur(pixels: IntArray, lines: Int, length: Int, radius: Int, index: (Int, Int) -> Int) {
        // Results go to a buffer and are written back only after the whole line is read, so
        // blurred values never feed later pixels of the same line.
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) {
                val from = max(0, i - radius)
                // The window is clipped at the edges: with radius 2, pixel 0 averages pixels 0..2,
                // a count of 3.
                val to = min(length - 1, i + radius)
                val sums = IntArray(4)
                for (k in from..to) {
                    val color = pixels[index(l, k)]
                    // Each of the four 8-bit channels, alpha included, is summed on its own; the
                    // sums stay far inside Int range.
                    for (channel in 0 until 4) sums[channel] += (color ushr (channel * 8)) and 0xff
                }
                val count = to - from + 1
                // Each channel's average is truncated and put back at its own bit position.
                line[i] = (0 until 4).fold(0) { color, channel -> color or (sums[channel] / count shl (channel * 8)) }
            }
            for (i in 0 until length) pixels[index(l, i)] = line[i]
        }
    }
}
