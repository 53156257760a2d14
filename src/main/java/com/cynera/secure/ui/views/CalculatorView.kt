/*
 * Works as a four-operation calculator whose input field also takes the app PIN: when the field's
 * whole text equals the stored PIN, the owner's removeView callback runs. Lock type and PIN are
 * read from AppSharedPreference once, when a constructor runs setupViews, so this instance does
 * not see later changes to those values. State between key presses lives in firstInput and
 * operationOperator. The first operator key stores the left operand, and equals (or a second
 * operator) passes both to calculate, which writes the result back into the field. addViewToWindow
 * shows the view as a full-screen panel over an activity.
 */
package com.cynera.secure.ui.views

import android.content.Context
import android.graphics.PixelFormat
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cynera.secure.R
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import kotlinx.android.synthetic.main.view_calculator.view.*

class CalculatorView : FrameLayout {

    // This initializer runs after the superclass constructor has set context and before each
    // constructor body, so the inflate calls can use it.
    private val layoutInflater = LayoutInflater.from(context)
    // Null means no operation is pending, which decides whether an operator key stores an operand
    // or calculates.
    private var firstInput: Double? = null
    // Holds the pressed key's label, which calculate compares with each operator's string
    // resource.
    private var operationOperator: String? = null
    // The posted calls read this when they run, not when they are posted, so the owner can set it
    // right after construction.
    var removeView: (() -> (Unit))? = null

    // All three constructors inflate the same layout into this frame and set it up the same way.
    constructor(context: Context) : super(context) {
        val view = layoutInflater.inflate(R.layout.view_calculator, this)
        setupViews(view)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val view = layoutInflater.inflate(R.layout.view_calculator, this)
        setupViews(view)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        val view = layoutInflater.inflate(R.layout.view_calculator, this)
        setupViews(view)
    }

    private fun setupViews(view: View) {
        val lockType: String? =
            AppSharedPreference.getInstance(context).appLockType
        // The index in this list matches the digit, from zeroTextView at 0 to nineTextView at 9.
        val numberViewList: ArrayList<TextView> = ArrayList()
        val operatorViewList: ArrayList<TextView> = ArrayList()
        numberViewList.add(view.zeroTextView)
        numberViewList.add(view.oneTextView)
        numberViewList.add(view.twoTextView)
        numberViewList.add(view.threeTextView)
        numberViewList.add(view.fourTextView)
        numberViewList.add(view.fiveTextView)
        numberViewList.add(view.sixTextView)
        numberViewList.add(view.sevenTextView)
        numberViewList.add(view.eightTextView)
        numberViewList.add(view.nineTextView)
        // inflate with a root returns that root, so view is this frame, and these bare references
        // reach the same widgets as view.*.
        operatorViewList.add(plusTextView)
        operatorViewList.add(subtractTextView)
        operatorViewList.add(multiplyTextView)
        operatorViewList.add(divTextView)

        // Any lock type other than PIN, or no stored PIN, asks the owner to remove this view as
        // soon as it is attached, once the owner has set removeView.
        if (lockType != Constants.LockType.PIN.name) {
            post { removeView?.invoke() }
        }
        val pin = AppSharedPreference.getInstance(context).pin
        if (pin == null) {
            post { removeView?.invoke() }
        } else {
            // Typing the stored PIN into the calculator dismisses it
            view.inputEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {

                }

                override fun afterTextChanged(editable: Editable?) {
                    editable?.let {
                        // The whole field must equal the PIN. With PIN "1234", a field reading
                        // "91234" does not match.
                        if (it.toString() == pin) {
                            removeView?.invoke()
                        }
                    }
                }

            })
        }

        for (textView in numberViewList) {
            textView.setOnClickListener {
                // Digits are appended to whatever is in the field, including a shown result: "5.0"
                // followed by 1 becomes "5.01".
                view.inputEditText.append(textView.text.toString())
            }
        }

        for (operationOperatorTextView in operatorViewList) {
            operationOperatorTextView.setOnClickListener {
                val text = view.inputEditText.text
                if (text.isNotEmpty()) {
                    // The first operator stores the left operand and clears the field. Pressing an
                    // operator again with an operand stored runs the pending operation, and the
                    // newly pressed operator is not kept. A field that is no number, such as a
                    // lone ".", is left as it is.
                    if (firstInput == null) {
                        // If the text does not parse, the listener returns early and firstInput
                        // stays null.
                        firstInput = view.inputEditText.text.toString().toDoubleOrNull() ?: return@setOnClickListener
                        operationOperator = operationOperatorTextView.text.toString()
                        view.inputEditText.setText(null)
                    } else {
                        calculate(view)
                    }
                }
            }
        }
        deleteTextView.setOnClickListener {
            // On an empty field dropLast gives an empty text, so delete does nothing.
            view.inputEditText.setText(view.inputEditText.text.dropLast(1))

        }
        dotTextView.setOnClickListener {
            // Only one dot is allowed per field, and a result such as "2.5" already has one.
            if (!view.inputEditText.text.contains(".")) {
                view.inputEditText.append(".")
            }
        }

        equalTextView.setOnClickListener {
            calculate(view)
        }

    }

    // With 7, +, 3 and then =, firstInput is 7.0 and secondInput is 3.0, and the field shows
    // "10.0". If no operand is pending, nothing happens. If the field does not parse, the method
    // returns before clearing anything, so the pending operand stays. Dividing by 0.0 follows
    // Double rules and gives Infinity or NaN.
    private fun calculate(view: View) {
        firstInput?.let {
            val result: Double
            val secondInput = view.inputEditText.text.toString().toDoubleOrNull() ?: return
            view.inputEditText.setText(null)
            if (operationOperator == context.getString(R.string.text_view_plus)) {
                result = firstInput!! + secondInput
            } else if (operationOperator == context.getString(R.string.text_view_subtract)) {
                result = firstInput!! - secondInput
            } else if (operationOperator == context.getString(R.string.text_view_multiply)) {
                result = firstInput!! * secondInput
            } else if (operationOperator == context.getString(R.string.text_view_div)) {
                result = firstInput!! / secondInput
            } else {
                // An operator label that matches none of the four resources gives 0.0.
                result = 0.toDouble()
            }
            view.inputEditText.setText(result.toString())
            // The next operator key then starts a new operation, with the shown result as its left
            // operand.
            firstInput = null
        }
    }

    fun addViewToWindow(activity: FragmentActivity) {
        // A full-screen TYPE_APPLICATION_PANEL window sits above the activity's own window.
        // TRANSLUCENT allows the layout to have see-through areas.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        )
        val windowManager = activity.windowManager
        windowManager.addView(this, layoutParams)
    }

}
