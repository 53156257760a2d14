/*
 * Takes over mostly vertical drags from its children and moves itself with logarithmic resistance,
 * reporting each step and any dismissal to SystemChromeFader listeners. onInterceptTouchEvent
 * records the down point and claims the gesture once vertical travel passes the touch slop and
 * exceeds horizontal travel. From then on, onTouchEvent feeds offsets from the down point to
 * drag(), which sets translationY and notifies listeners. On release, a drag of at least 112 dp
 * dismisses; a shorter one animates back to zero.
 */
package com.cynera.secure.ui.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.cynera.secure.helper.utils.ColorUtils
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.sign

/**
 * Lets its content be dragged up or down with elastic resistance. Released short of the dismiss
 * distance, the content springs back; past it, the drag is dismissed.
 */
class ElasticDragDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * 112 dp in pixels. It is both the dismiss threshold and the scale of the elastic curve.
     */
    private val dragDismissDistance = 112 * resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val listeners = mutableListOf<SystemChromeFader>()
    private var disableDrag = false
    private var downX = 0f
    private var downY = 0f
    /**
     * The signed raw offset of the latest move, which release compares with the threshold;
     * drag(0f) resets it.
     */
    private var totalDrag = 0f
    private var dragging = false

    fun addListener(listener: SystemChromeFader) {
        listeners += listener
    }

    fun removeListener(listener: SystemChromeFader) {
        listeners -= listener
    }

    fun setDisableDrag(disableDrag: Boolean) {
        this.disableDrag = disableDrag
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While disabled, touches are neither claimed nor consumed, so children get them all.
        if (disableDrag) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragging = false
            }
            // Only a mostly vertical move is a drag; a sideways one pages the content.
            MotionEvent.ACTION_MOVE -> dragging = abs(event.rawY - downY) > touchSlop &&
                    abs(event.rawY - downY) > abs(event.rawX - downX)
        }
        // Once this returns true, later events of the gesture go to onTouchEvent and the child
        // receives ACTION_CANCEL.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (disableDrag) return false
        when (event.actionMasked) {
            // Reached only when no child took the down, so downY is otherwise the value recorded
            // at interception.
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            MotionEvent.ACTION_MOVE -> drag(event.rawY - downY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (abs(totalDrag) >= dragDismissDistance) {
                    // The list is copied so a listener may remove itself during the callback.
                    // After a dismissal the translation is left where it is.
                    listeners.toList().forEach { it.onDragDismissed() }
                } else {
                    animate().translationY(0f).setDuration(200L).start()
                    // The animation moves the view back. drag(0f) only resets totalDrag and
                    // reports offset 0, so faded chrome returns; it leaves translationY to the
                    // animation.
                    drag(0f)
                }
                dragging = false
            }
        }
        return true
    }

    private fun drag(rawOffsetPixels: Float) {
        totalDrag = rawOffsetPixels
        // At density 2 the distance is 224 px. A 112 px drag gives rawOffset 0.5, elasticOffset
        // log10(1.5) ≈ 0.176, about 39 px. At 224 px or more, rawOffset is capped at 1, giving
        // log10(2) ≈ 0.301, so the view never moves more than about 67 px.
        val rawOffset = min(1f, abs(rawOffsetPixels) / dragDismissDistance)
        // The content follows the finger less and less the further it goes.
        val elasticOffset = log10(1f + rawOffset) * rawOffsetPixels.sign
        val elasticOffsetPixels = elasticOffset * dragDismissDistance
        if (rawOffsetPixels != 0f) translationY = elasticOffsetPixels
        listeners.toList().forEach { it.onDrag(elasticOffset, elasticOffsetPixels, rawOffset, rawOffsetPixels) }
    }

    /**
     * Fades the activity's status and navigation bars with the drag, and finishes the activity when
     * the drag is dismissed.
     */
    open class SystemChromeFader(private val activity: Activity) {
        /**
         * The colours are captured once, so each fade is computed from the original alpha and
         * never compounds.
         */
        private val statusBarColor = activity.window.statusBarColor
        private val navigationBarColor = activity.window.navigationBarColor

        open fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {
            activity.window.statusBarColor = fade(statusBarColor, rawOffset)
            activity.window.navigationBarColor = fade(navigationBarColor, rawOffset)
        }

        open fun onDragDismissed() {
            activity.finish()
        }

        /**
         * The alpha is the top byte of the original colour, scaled down by the raw offset: alpha
         * 255 at offset 0.5 becomes 127, and at offset 1 it becomes 0.
         */
        private fun fade(color: Int, offset: Float) =
            ColorUtils.modifyAlpha(color, ((1f - offset) * (color ushr 24)).toInt())
    }
}
