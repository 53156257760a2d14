/*
 * Runs a two-step PIN setup: the user types a PIN of at least 4 characters, then retypes it, and a
 * match is saved through AppSharedPreference before the screen closes. A text watcher shows or
 * hides the Clear and action buttons as the length changes. isFirstTime decides whether the
 * keyboard action and Clear act on the first or the second entry. The action button starts bound
 * to Next and is rebound to Confirm once the first PIN is accepted.
 */
package com.cynera.secure.ui.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.cynera.secure.R
import com.cynera.secure.helper.AppSharedPreference
import kotlinx.android.synthetic.main.activity_pin.*

class PinActivity : BaseActivity() {

    // firstPin is set by Next and secondPin by Confirm, each only when the field holds 4 or more
    // characters.
    private var firstPin: String? = null
    private var secondPin: String? = null
    private var isFirstTime: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        setComponentsValue()
    }

    private fun setComponentsValue() {
        pinTextInputEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkText(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        pinTextInputEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // The handler's result goes back to the editor. True marks the keyboard action as
                // handled, while false (too short or mismatched) leaves it to the system.
                return if (isFirstTime) {
                    nextButtonOnClickListener()
                } else {
                    confirmButtonOnClickListener()
                }
            }

        })

        clearButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearButtonOnClickListener()
            }
        })

        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                nextButtonOnClickListener()
            }
        })
    }

    // An empty field hides both buttons. With 1 to 3 characters only Clear shows, and with 4 or
    // more both show. For example, "12" shows Clear and hides the action button.
    private fun checkText(s: Editable?) {
        if (s != null && s.isNotEmpty()) {

            clearButton.visibility = View.VISIBLE
            if (s.length >= 4) {
                actionButton.visibility = View.VISIBLE
            } else {
                actionButton.visibility = View.GONE
            }
        } else {
            clearButton.visibility = View.GONE
            actionButton.visibility = View.GONE
        }
    }

    // Only the current phase's PIN and title are reset. Emptying the field also runs checkText
    // through the watcher.
    private fun clearButtonOnClickListener() {
        if (isFirstTime) {
            pinTitleTextView.text = getText(R.string.text_view_title_pin)
            pinSubTitleTextView.visibility = View.VISIBLE
            firstPin = null
        } else {
            pinTitleTextView.text = getText(R.string.text_view_title_re_enter_pin)
            pinSubTitleTextView.visibility = View.GONE
            secondPin = null
        }
        actionButton.visibility = View.GONE
        clearButton.visibility = View.GONE
        pinTextInputEditText.setText("")
    }

    private fun nextButtonOnClickListener(): Boolean {
        val pinText = pinTextInputEditText.text.toString()
        // The button is hidden up front. If the PIN is too short it stays hidden until the next
        // text change calls checkText again.
        actionButton.visibility = View.GONE

        if (pinText.length >= 4) {
            firstPin = pinTextInputEditText.text.toString()
            isFirstTime = false

            // The keyboard shows Done for the confirmation entry.
            pinTextInputEditText.imeOptions = EditorInfo.IME_ACTION_DONE

            clearButton.visibility = View.GONE
            pinTitleTextView.text = getText(R.string.text_view_title_re_enter_pin)
            pinSubTitleTextView.visibility = View.GONE
            pinTextInputLayout.helperText = ""

            // Emptying the field runs checkText, which hides both buttons until the confirmation
            // is typed.
            pinTextInputEditText.setText("")

            actionButton.text = getString(R.string.button_confirm)
            actionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    confirmButtonOnClickListener()
                }
            })
            return true
        }
        return false
    }

    private fun confirmButtonOnClickListener(): Boolean {
        val pinText = pinTextInputEditText.text.toString()
        actionButton.visibility = View.GONE

        if (pinText.length >= 4) {
            secondPin = pinTextInputEditText.text.toString()

            // For example, firstPin "1234" and a retyped "1243" show the mismatch title and return
            // false. firstPin is kept, so the user can edit the field and confirm again.
            if (firstPin.equals(secondPin)) {
                AppSharedPreference.getInstance(this@PinActivity).pin = firstPin
                this@PinActivity.finish()
                return true
            } else {
                pinTitleTextView.text = getText(R.string.text_view_title_not_match_pin)
            }
        }
        return false
    }
}
