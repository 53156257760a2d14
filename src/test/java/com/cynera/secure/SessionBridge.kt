/*
 * Joins a MediaSessionCompat to a framework MediaController under Robolectric by replacing two
 * binders with dynamic proxies. The session token's binder becomes an ISessionController proxy
 * that turns each transport call into the session callback's on… method of the same name, with
 * this process's pid and uid added. The session's own ISession binder is wrapped so that
 * setMetadata reaches the controller's shadow before the original binder. The token's binder is
 * replaced in place, so only code that reads it after join reaches the proxy.
 */
package com.cynera.secure

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Binder
import android.os.Process
import android.support.v4.media.session.MediaSessionCompat
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The system's part of media sessions, which Robolectric leaves out: it carries a controller's
 * transport controls to the session's callback, and the session's metadata to the controller.
 */
object SessionBridge {
    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found and throws NoSuchFieldException.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Return value for a proxied call whose real result is not passed back. A proxy method with a
     * primitive return type cannot return null without failing on unboxing, so boolean, int and
     * long get false, 0 and 0L; every other type, void included, gets null.
     */
    private fun default(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        else -> null
    }

    /**
     * controller is a function rather than a value because it is asked afresh on every
     * setMetadata; when it gives null, that metadata reaches no controller.
     */
    fun join(session: MediaSessionCompat, controller: () -> MediaController?) {
        val framework = session.mediaSession as MediaSession
        val callback = field(framework, "mCbStub").get(framework)!!
        val token = framework.sessionToken
        val controllerType = Class.forName("android.media.session.ISessionController")
        field(token, "mBinder").set(token, Proxy.newProxyInstance(controllerType.classLoader, arrayOf(controllerType)) { _, method, args ->
            val call = args.orEmpty()
            if (method.name == "asBinder") return@newProxyInstance Binder()
            // A controller's play(package, …) arrives at the session as onPlay(package, pid, uid, …).
            callback.javaClass.methods.firstOrNull {
                // A call with the arguments (pkg, extras) has size 2, so the match needs four
                // parameters. A call with no arguments looks for a two-parameter method and passes
                // null as its first argument. When nothing matches, the call is dropped without
                // error.
                it.name == "on" + method.name.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == call.size + 2
            }?.invoke(callback, call.firstOrNull(), Process.myPid(), Process.myUid(), *call.drop(1).toTypedArray())
            // Whatever the callback returns is discarded; the controller always sees the type's
            // default.
            default(method.returnType)
        })
        val sessionType = Class.forName("android.media.session.ISession")
        // Kept so that every call still reaches the session's real binder after the swap.
        val original = field(framework, "mBinder").get(framework)
        field(framework, "mBinder").set(framework, Proxy.newProxyInstance(sessionType.classLoader, arrayOf(sessionType)) { _, method, args ->
            if (method.name == "setMetadata") controller()?.let { shadowOf(it).executeOnMetadataChanged(args[0] as MediaMetadata?) }
            // Each call is forwarded with its own arguments; with no original binder, only the
            // type's default is returned.
            if (original != null) method.invoke(original, *args.orEmpty()) else default(method.returnType)
        })
    }
}
