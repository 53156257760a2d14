/*
 * View helpers for an animated background color, long Snackbar messages from text or a string
 * resource, string lookup through the view's context, and a dp-to-pixel conversion.
 */
package com.cynera.secure.helper.extensions

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.view.View
import androidx.annotation.StringRes

import com.google.android.material.snackbar.Snackbar

fun View.changeBackgroundColorWithAnimation(colorFrom: Int, colorTo: Int, duration: Long = 400) {
    // ArgbEvaluator blends each color channel separately, so the fade passes through in-between
    // colors rather than interpolating the packed Int.
    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
    colorAnimation.duration = duration

    colorAnimation.addUpdateListener { animator -> setBackgroundColor(animator.animatedValue as Int) }
    colorAnimation.start()
}

fun View.showSnackBar(@StringRes text: Int) {
    val textMessage = context.getString(text)
    this.showSnackBar(textMessage)
}

fun View.showSnackBar(text: String) {
    Snackbar.make(this, text, Snackbar.LENGTH_LONG).show()
}

fun View.getString(@StringRes res: Int): String {
    return context.getString(res)
}

/**
 * Density-independent pixels to pixels, by the display's density.
 */
fun getDp(value: Int): Int {
    // Truncates toward zero, so 3 dp at density 1.5 gives 4.5 and returns 4.
    return (value * Resources.getSystem().displayMetrics.density).toInt()
}
