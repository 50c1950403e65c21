package com.valbemex.driver.capture

/**
 * Canal en memoria para solicitar la captura de pantalla a quien haya
 * registrado [onRequest].
 */
object ScreenCaptureRequester {
    @Volatile
    var onRequest: (() -> Unit)? = null

    fun solicitar() {
        // With no handler registered the request is dropped, not queued.
        onRequest?.invoke()
    }
}
