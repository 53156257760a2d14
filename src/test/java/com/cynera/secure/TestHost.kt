package com.cynera.secure

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.cynera.secure.app.AppController
import com.cynera.secure.helper.AppSharedPreference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part that Robolectric leaves out: it starts the content providers that the manifest
 * declares, and drops the preferences singleton that a previous test's application left behind.
 */
object TestHost {
    fun start(): AppController {
        val app = RuntimeEnvironment.getApplication() as AppController
        AppSharedPreference::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        return app
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
