/*
 * Formats dates for display, showing localized words for today and yesterday. Days are compared as
 * yyyy-MM-dd strings, so the time of day is ignored.
 */
package com.cynera.secure.helper.extensions

import android.content.Context
import com.cynera.secure.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Today is checked before yesterday. Any other date uses the given pattern with the US locale.
 */
fun Date.toString(context: Context, format: String = "yyyy-MM-dd"): String {
    return if (isSameDay(Date())) {
        context.getString(R.string.today)
    } else if (isYesterday()) {
        context.getString(R.string.yesterday)
    } else {
        SimpleDateFormat(format, Locale.US).format(this)
    }
}

fun Date.isSameDay(otherDate: Date) =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).let {
        it.format(otherDate) == it.format(this)
    }


fun Date.isYesterday(): Boolean {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val now = Calendar.getInstance()
    // Stepping back one calendar day crosses month and year boundaries, so January 1 compares
    // against December 31.
    now.add(Calendar.DATE, -1)
    return dateFormat.format(now.time) == dateFormat.format(this.time)
}
