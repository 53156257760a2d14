// Replacement for the PatternLockView library (not served by the registry): turns a drawing into a string.
package com.andrognito.patternlockview.utils

import com.andrognito.patternlockview.PatternLockView

/**
 * The patternLockView argument is ignored; the library reads that view's own dot count.
 */
object PatternLockUtils {
    /** Each dot's index (row × dots per row + column), in the order drawn. */
    fun patternToString(patternLockView: PatternLockView, pattern: List<PatternLockView.Dot>): String =
        pattern.joinToString("") { (it.row * PatternLockView.DOT_COUNT + it.column).toString() }
}
