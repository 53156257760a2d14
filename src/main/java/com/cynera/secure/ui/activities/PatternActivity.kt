/*
 * Runs a two-step unlock-pattern setup: the user draws a pattern, then draws it again to confirm,
 * and a match is saved through AppSharedPreference before the screen closes. Drawings reach the
 * activity through one PatternLockViewListener, which uses isFirstTime to decide whether a
 * finished drawing is the first pattern or the confirmation. The single action button changes role
 * as the flow moves on: its click handler is rebound to Next, Done or Try again. The listener is
 * added in onCreate and removed in onDestroy.
 */
package com.cynera.secure.ui.activities

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.cynera.secure.R
import com.cynera.secure.helper.AppSharedPreference
import kotlinx.android.synthetic.main.activity_pattern.*

class PatternActivity : BaseActivity() {

    // Both hold strings from PatternLockUtils.patternToString. firstPattern is nulled again when
    // it is too short, when a new first drawing starts, or on Try again.
    private var firstPattern: String? = null
    private var confirmPattern: String? = null
    // True while the first pattern is being drawn. nextButtonClickListener sets it to false and
    // tryAgainClickListener sets it back; onComplete reads it to pick which field to fill.
    private var isFirstTime: Boolean = true

    private inner class AppPatternLockViewListener : PatternLockViewListener {
        override fun onStarted() {
            patternMessageTextView.text = getText(R.string.text_view_pattern_message)
            patternMessageTextView.setTextColor(Color.GRAY)

            Log.d(PatternActivity::class.java.simpleName, "Pattern drawing started")
            // Only in the first phase does a new drawing discard the stored first pattern and hide
            // Next, so Next stays hidden until a new drawing passes checkFirstPattern.
            if (isFirstTime) {
                firstPattern = null
                actionButton.visibility = View.GONE
            }
        }

        override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
            patternMessageTextView.text = getText(R.string.text_view_pattern_progress_message)
            Log.d(PatternActivity::class.java.simpleName, "Pattern drawing in progress")
        }

        override fun onComplete(pattern: List<PatternLockView.Dot>) {
            Log.d(PatternActivity::class.java.simpleName, "Pattern drawing complete")


            if (isFirstTime) {
                firstPattern = PatternLockUtils.patternToString(patternLockView, pattern)
                checkFirstPattern()
            } else {
                confirmPattern = PatternLockUtils.patternToString(patternLockView, pattern)
                checkPatterns()
            }
        }

        override fun onCleared() {
            patternMessageTextView.text = getText(R.string.text_view_pattern_message)
            patternMessageTextView.setTextColor(Color.GRAY)

            Log.d(PatternActivity::class.java.simpleName, "Pattern has been cleared")
            // clearPattern calls made in code also land here, so every clear hides the action
            // button and resets the message. Callers that want a different message set it after
            // clearing.
            actionButton.visibility = View.GONE
        }
    }

    // One instance is kept so onDestroy can remove the same object that was registered.
    private val appPatternLockViewListener = AppPatternLockViewListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pattern)

        setComponentsValue()
    }

    private fun setComponentsValue() {
        patternLockView.addPatternLockListener(appPatternLockViewListener)

        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                nextButtonClickListener()
            }
        })

        clearButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearButtonClickListener()
            }
        })
    }

    private fun nextButtonClickListener() {
        // Clearing runs onCleared, which resets the message and hides the button. The confirm
        // prompt is therefore written afterwards so it is not overwritten.
        patternLockView.clearPattern()

        patternMessageTextView.text = getString(R.string.text_view_confirm_pattern_message)
        actionButton.visibility = View.GONE
        isFirstTime = false
    }

    private fun tryAgainClickListener() {
        firstPattern = null
        confirmPattern = null
        isFirstTime = true

        patternLockView.clearPattern()

        patternMessageTextView.text = getString(R.string.text_view_pattern_message)
        actionButton.setText(R.string.button_next)
        actionButton.visibility = View.GONE

        // checkPatterns rebinds the action button to Done or Try again, so the Next handler is put
        // back here for the cycle to start over.
        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                nextButtonClickListener()
            }
        })
    }

    private fun clearButtonClickListener() {
        patternLockView.clearPattern()
        patternMessageTextView.text = getText(R.string.text_view_pattern_message)
        patternMessageTextView.setTextColor(Color.GRAY)
    }

    private fun checkFirstPattern() {
        if (firstPattern != null) {
            // Encoded strings shorter than 4 characters are rejected. For example, a length of 3
            // shows the error in red and leaves firstPattern null, so Next stays hidden.
            if (firstPattern!!.length < 4) {
                // Cleared first, as clearing resets the message through onCleared.
                patternLockView.clearPattern()
                patternMessageTextView.text = getText(R.string.text_view_error_pattern_message)
                patternMessageTextView.setTextColor(Color.RED)
                firstPattern = null
            } else {
                patternMessageTextView.text = getText(R.string.text_view_pattern_recorded_message)
                actionButton.visibility = View.VISIBLE
            }
        }
    }

    private fun checkPatterns() {
        if (firstPattern != null && confirmPattern != null) {
            // String content is compared. A match shows CORRECT mode and turns the button into
            // Done. A mismatch shows WRONG mode and turns it into Try again, which resets both
            // phases.
            if (firstPattern.equals(confirmPattern)) {
                patternMessageTextView.text = getText(R.string.text_view_new_pattern_message)
                patternLockView.viewMode = PatternLockView.PatternViewMode.CORRECT

                actionButton.visibility = View.VISIBLE
                actionButton.text = getString(R.string.button_done)
                actionButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        doneClickListener()
                    }
                })
            } else {
                patternLockView.viewMode = PatternLockView.PatternViewMode.WRONG
                actionButton.text = getString(R.string.button_try_again)
                actionButton.visibility = View.VISIBLE

                actionButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        tryAgainClickListener()
                    }
                })
            }
        }
    }

    private fun doneClickListener() {
        // Done is bound only after checkPatterns found a match, so confirmPattern equals
        // firstPattern here.
        AppSharedPreference.getInstance(this@PatternActivity).pattern = confirmPattern
        this@PatternActivity.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        patternLockView.removePatternLockListener(appPatternLockViewListener)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The Up arrow is treated as Back, and returning true consumes the event. Any other
            // item goes to the superclass.
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
