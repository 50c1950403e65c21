package com.valbemex.driver.capture

/**
 * Estado actual del servicio de captura de pantalla.
 */
object ScreenCaptureStatus {
    @Volatile var activa: Boolean = false
        private set
    @Volatile var pausada: Boolean = false
        private set
    @Volatile var ultimoError: String = ""
        private set

    fun marcarActiva() {
        activa = true
        ultimoError = ""
    }

    /**
     * Going inactive also clears the pause; a blank motivo keeps the previous ultimoError.
     */
    fun marcarInactiva(motivo: String = "") {
        activa = false
        pausada = false
        if (motivo.isNotBlank()) ultimoError = motivo
    }

    fun marcarPausada(valor: Boolean) {
        pausada = valor
    }
}
