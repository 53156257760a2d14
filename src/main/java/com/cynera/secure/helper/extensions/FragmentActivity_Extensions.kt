/*
 * Window helpers for a FragmentActivity: snackbars, view screenshots, display-cutout mode, system
 * UI visibility, and a night-mode check that decides the status-bar icon style. The visibility
 * helpers assign systemUiVisibility outright rather than adding flags, so the last call wins.
 * cancelFullScreen restores the same light-status-bar choice that applyLightStatusBar makes.
 */
package com.cynera.secure.helper.extensions

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar

fun FragmentActivity.getRootView(): View {
    return window.decorView.rootView
}

/**
 * Resolves the string resource id and hands off to the String overload.
 */
fun FragmentActivity.showSnackBar(
    text: Int,
    view: View? = null
) {
    showSnackBar(getString(text), view)
}

fun FragmentActivity.showSnackBar(
    text: String,
    view: View? = null
) {
    // With no view given, the snackbar is anchored to the activity's content view.
    Snackbar.make(view ?: findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show()
}

/**
 * The bitmap takes the display's pixel size rather than the view's size. A null view yields null.
 */
fun FragmentActivity.screenshot(view: View? = getRootView()): Bitmap? {
    val displayMetrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getMetrics(displayMetrics)

    val bitmap = Bitmap.createBitmap(
        displayMetrics.widthPixels,
        displayMetrics.heightPixels, Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    view?.layout(view.left, view.top, view.right, view.bottom)
    view?.draw(canvas)
    return view?.let { bitmap }
}

fun FragmentActivity.layoutInDisplayCutoutMode() {
    val lp = window.attributes
    // Cutout modes exist only from API 28 (P), so older versions are left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

fun FragmentActivity.applyLightStatusBar() {
    // Dark status-bar icons need API 23 or later, and they are skipped under a dark theme.
    if (Build.VERSION.SDK_INT in 23..(Int.MAX_VALUE) && !isDarkTheme()) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}

fun FragmentActivity.fullScreen() {
    // This is immersive, not sticky, mode: content lays out behind both bars, which stay hidden
    // until the user swipes.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE
}

fun FragmentActivity.cancelFullScreen() {
    window.decorView.systemUiVisibility =
        if (Build.VERSION.SDK_INT in 23..(Int.MAX_VALUE) && !isDarkTheme()) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0}

fun FragmentActivity.isDarkTheme(): Boolean {
    // Masks uiMode down to its night bits. Undefined or unexpected values count as not dark.
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
        else -> false
    }
}
