package com.cynera.secure

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.cynera.secure.app.AppController
import com.cynera.secure.helper.AppSharedPreference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part that Robolectric leaves out: it starts the content providers that the manifest
 * declares, and drops the preferences that a previous test left behind and the process's lifecycle state
 * (Robolectric keeps them, and the preferences singleton, from one test to the next).
 */
object TestHost {
    fun start(): AppController {
        val app = RuntimeEnvironment.getApplication() as AppController
        // A new process starts with nothing started, as ProcessLifecycleOwner counts it.
        ProcessLifecycleOwner.get().let { owner ->
            for ((field, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)) {
                ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
            }
            (owner.lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
        // commit writes synchronously, so the clearing is done before anything reads these files.
        for (name in listOf(app.getString(R.string.app_name), "RateThisApp")) {
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // Without this, getInstance would return the previous test's instance.
        AppSharedPreference::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // providers is null when the manifest declares none.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        return app
    }

    /**
     * Advances the main looper's clock by millis and runs what becomes due; 0 runs only what is
     * already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Work on a thread of its own shows its progress bar, then hands back to the main thread, which hides it. */
    fun awaitProgressGone(progressBar: View) {
        // The wait stops after 5 s, so a progress bar that never hides fails the assertion that
        // follows rather than hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (progressBar.visibility == View.VISIBLE && System.currentTimeMillis() < deadline) {
            // The sleep gives the worker thread time; idle runs what it posted to the main thread.
            Thread.sleep(20)
            idle()
        }
        // What the last of it posted in turn, such as a snackbar's showing.
        idle()
    }
}
