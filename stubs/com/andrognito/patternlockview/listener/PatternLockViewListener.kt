// Replacement for the PatternLockView library (not served by the registry): the listener it reports to.
package com.andrognito.patternlockview.listener

import com.andrognito.patternlockview.PatternLockView

interface PatternLockViewListener {
    fun onStarted()
    fun onProgress(progressPattern: List<PatternLockView.Dot>)
    fun onComplete(pattern: List<PatternLockView.Dot>)
    fun onCleared()
}
