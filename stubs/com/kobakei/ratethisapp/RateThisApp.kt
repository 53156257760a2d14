// Replacement for the RateThisApp library (not served by the registry): counts launches and days since
// the first one, and asks once for a rating when both thresholds are met.
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit

object RateThisApp {
    private const val PREFERENCES = "RateThisApp"
    private const val KEY_INSTALL_DATE = "installDate"
    private const val KEY_LAUNCH_TIMES = "launchTimes"
    private const val KEY_OPT_OUT = "optOut"

    class Config(val installDays: Int, val launchTimes: Int)

    private var config = Config(7, 10)

    fun init(config: Config) {
        this.config = config
    }

    fun onCreate(context: Context) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        if (preferences.getLong(KEY_INSTALL_DATE, 0L) == 0L) editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
    }

    private fun shouldShowRateDialog(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getBoolean(KEY_OPT_OUT, false)) return false
        val days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - preferences.getLong(KEY_INSTALL_DATE, 0L))
        return preferences.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes && days >= config.installDays
    }

    fun showRateDialogIfNeeded(context: Context): Boolean {
        if (!shouldShowRateDialog(context)) return false
        val optOut = { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, true).apply() }
        // Unlike the library, whose dialog also has a Later button that asks again afterwards,
        // this dialog has only two buttons and both opt out, so it is shown at most once.
        AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setMessage("If you enjoy this app, please take a moment to rate it.")
            .setPositiveButton("Rate now") { _, _ ->
                optOut()
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            .setNegativeButton("No, thanks") { _, _ -> optOut() }
            .show()
        return true
    }
}
