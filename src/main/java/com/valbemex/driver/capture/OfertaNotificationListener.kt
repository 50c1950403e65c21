package com.valbemex.driver.capture

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.valbemex.driver.data.DiagnosticBuffer

/**
 * Notification listener: counts every notification and, when it comes from a ride app, asks the
 * running capture service to read the screen at once (some offers show nothing readable until
 * their alert sounds). Only the sender package is looked at, never the content.
 */
class OfertaNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // A notification with no sender package is dropped here: it is neither counted nor able to
        // trigger a read.
        val paquete = sbn.packageName ?: return
        val esObjetivo = paquete in APPS_DE_VIAJES
        DiagnosticBuffer.markNotifRecibida(paquete, esObjetivo)
        // Only the listed driver apps trigger an immediate read. Every other package is still
        // counted, flagged as not a target.
        if (esObjetivo) ScreenCaptureService.leerAhora()
    }

    companion object {
        /** Paquetes de las apps de conductor de Uber, DiDi e inDrive. */
        private val APPS_DE_VIAJES = setOf(
            "com.ubercab.driver",
            "com.didiglobal.driver",
            "com.sdu.didi.gsui",
            "sinet.startup.inDriver",
        )
    }
}
