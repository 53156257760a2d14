// Replacement for the PatternLockView library (not served by the registry): a 3×3 grid of dots that
// the user joins by touch; it reports the drawing to its listeners.
package com.andrognito.patternlockview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.andrognito.patternlockview.listener.PatternLockViewListener

class PatternLockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    data class Dot(val row: Int, val column: Int)

    enum class PatternViewMode { CORRECT, WRONG }

    var viewMode: PatternViewMode = PatternViewMode.CORRECT
        set(value) {
            field = value
            invalidate()
        }

    private val listeners = mutableListOf<PatternLockViewListener>()
    private val pattern = mutableListOf<Dot>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f }

    fun addPatternLockListener(listener: PatternLockViewListener) {
        listeners += listener
    }

    fun removePatternLockListener(listener: PatternLockViewListener) {
        listeners -= listener
    }

    fun clearPattern() {
        pattern.clear()
        viewMode = PatternViewMode.CORRECT
        listeners.toList().forEach { it.onCleared() }
    }

    private fun cellWidth() = width / DOT_COUNT.toFloat()
    private fun cellHeight() = height / DOT_COUNT.toFloat()
    private fun centerX(dot: Dot) = (dot.column + 0.5f) * cellWidth()
    private fun centerY(dot: Dot) = (dot.row + 0.5f) * cellHeight()

    /** The dot under the point, when the point lies within a third of a cell from its centre. */
    private fun dotAt(x: Float, y: Float): Dot? {
        if (width == 0 || height == 0) return null
        val column = (x / cellWidth()).toInt()
        val row = (y / cellHeight()).toInt()
        if (row !in 0 until DOT_COUNT || column !in 0 until DOT_COUNT) return null
        val dot = Dot(row, column)
        val radius = minOf(cellWidth(), cellHeight()) / 3
        val dx = x - centerX(dot)
        val dy = y - centerY(dot)
        return if (dx * dx + dy * dy <= radius * radius) dot else null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pattern.clear()
                viewMode = PatternViewMode.CORRECT
                listeners.toList().forEach { it.onStarted() }
                addDotAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> addDotAt(event.x, event.y)
            MotionEvent.ACTION_UP -> if (pattern.isNotEmpty()) {
                val drawn = pattern.toList()
                listeners.toList().forEach { it.onComplete(drawn) }
            }
        }
        return true
    }

    private fun addDotAt(x: Float, y: Float) {
        val dot = dotAt(x, y) ?: return
        if (dot in pattern) return
        pattern += dot
        invalidate()
        val drawn = pattern.toList()
        listeners.toList().forEach { it.onProgress(drawn) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The colours are fixed here, and the layout attributes only reach View. The library takes
        // its normal, correct and wrong state colours from its own attributes.
        val selected = if (viewMode == PatternViewMode.WRONG) Color.RED else Color.rgb(0x3F, 0x51, 0xB5)
        val radius = minOf(cellWidth(), cellHeight()) / 8
        paint.color = selected
        pattern.zipWithNext { a, b -> canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint) }
        for (row in 0 until DOT_COUNT) for (column in 0 until DOT_COUNT) {
            val dot = Dot(row, column)
            paint.color = if (dot in pattern) selected else Color.GRAY
            canvas.drawCircle(centerX(dot), centerY(dot), radius, paint)
        }
    }

    companion object {
        /**
         * The dot count is fixed at three here, while the library lets it be set through a layout
         * attribute or a setter.
         */
        const val DOT_COUNT = 3
    }
}
