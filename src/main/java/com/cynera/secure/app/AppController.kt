/*
 * Sets up the app process: it initializes the mobile ads SDK and watches the whole process's
 * lifecycle. When the app as a whole goes to the background, it asks the activity held in
 * currentActivity to lock, but only if that activity is a BaseActivity. Coming back to the
 * foreground is only logged.
 */
package com.cynera.secure.app

import android.app.Application
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.MobileAds
import com.cynera.secure.R
import com.cynera.secure.ui.activities.BaseActivity

class AppController: Application(), LifecycleObserver {

    /**
     * Read when the app is backgrounded; if it is null or not a BaseActivity, no lock happens.
     */
    var currentActivity: FragmentActivity? = null
    var isAppLocked: Boolean = false

    override fun onCreate() {
        super.onCreate()

        MobileAds.initialize(this, getString(R.string.ad_mob_app_id_number))

        // Registering with ProcessLifecycleOwner makes ON_START and ON_STOP fire for the app as a
        // whole rather than for each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
        Log.d(AppController::class.java.simpleName, "App in background")
        (currentActivity as? BaseActivity)?.lockApp()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {
        Log.d(AppController::class.java.simpleName, "App in foreground")
    }

}
