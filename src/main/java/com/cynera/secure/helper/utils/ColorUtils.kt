package com.cynera.secure.helper.utils

import android.graphics.Color

object ColorUtils {

    /**
     * The same colour with the given alpha, kept within 0..255.
     */
    fun modifyAlpha(color: Int, alpha: Int): Int {
        // An alpha out of range is clamped, e.g. 300 gives 255 and -5 gives 0.
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }
}
