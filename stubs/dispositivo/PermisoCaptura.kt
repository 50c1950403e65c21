// Stand-in for the system's screen-capture grant, used under Robolectric: what SystemUI's
// MediaProjection consent dialog hands back on "Start now" (an Intent carrying the projection
// binder under MediaProjectionManager's extra), and the system projection service behind that
// token, which tells the app's MediaProjection.Callback when the projection ends.
package com.valbemex.driver.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Grants screen capture the way the system does. Hand [concedido] back with Activity.RESULT_OK as
 * the consent dialog's result; [detenerTodo] is Android ending every running projection (as when
 * the phone locks).
 */
object PermisoCaptura {

    /** Callbacks of the projections started and not yet stopped. */
    private val enCurso = CopyOnWriteArrayList<IMediaProjectionCallback>()

    /** Number of projections running on a token from here. */
    val activas: Int get() = enCurso.size

    /** A fresh projection token in the result Intent, as the consent dialog returns it. */
    fun concedido(): Intent {
        val binder = Binder()
        var propio: IMediaProjectionCallback? = null
        // Starting a projection here leaves earlier ones running, whereas Android's projection
        // service stops the current one first.
        val token = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { proxy, metodo, args ->
            when (metodo.name) {
                "asBinder" -> binder
                "start" -> { val cb = args[0] as IMediaProjectionCallback; propio = cb; enCurso += cb; null }
                "stop" -> { terminar(propio); null }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.getOrNull(0)
                "toString" -> "IMediaProjection(PermisoCaptura)"
                else -> when (metodo.returnType) {
                    // Other calls answer true, 0 or null, with no checks.
                    java.lang.Boolean.TYPE -> true
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        } as IMediaProjection
        binder.attachInterface(token, "android.media.projection.IMediaProjection")
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }

    /** Android stops every running projection; each app's MediaProjection.Callback.onStop follows. */
    fun detenerTodo() {
        enCurso.toList().forEach { terminar(it) }
    }

    private fun terminar(callback: IMediaProjectionCallback?) {
        if (callback == null || !enCurso.remove(callback)) return
        callback.onStop()
    }
}
