/*
 * Holds one process-wide set of counters and last-seen values for notification handling, frame
 * processing, vision reads and verdicts, so a status screen and the session log can read them.
 * Callers change state only through the mark and update methods, because every setter except the
 * one for lastVerdictText is private. Each field is volatile, so a reader on another thread sees
 * the most recent value written. appendLog keeps a rolling on-screen history and also forwards
 * each line to SessionLogger, which writes it only while its session is active.
 */
package com.valbemex.driver.data

import android.text.format.DateFormat
import com.valbemex.driver.parsing.ParsedTripAlert

object DiagnosticBuffer {
    @Volatile
    var notifTotalCount: Int = 0
        private set
    @Volatile
    var notifObjetivoCount: Int = 0
        private set
    @Volatile
    var ultimaAppNotif: String = ""
        private set
    @Volatile
    var framesProcesadosCount: Int = 0
        private set
    @Volatile
    var framesPorBucleCount: Int = 0
        private set
    @Volatile
    var framesPorEmpujeCount: Int = 0
        private set
    @Volatile
    var framesReemplazadosCount: Int = 0
        private set
    @Volatile
    var framesDescartadosPorCambioCount: Int = 0
        private set
    @Volatile
    var lastVisionStatus: String = ""
        private set
    @Volatile
    var lastVisionResult: ParsedTripAlert? = null
        private set
    @Volatile
    var lastDecision: String = ""
        private set
    @Volatile
    var alertasDisparadasCount: Int = 0
        private set
    @Volatile
    var serviceStartedAtMillis: Long = 0L
        private set
    // Últimos eventos con hora, para mostrarlos en pantalla
    @Volatile
    var eventLog: List<String> = emptyList()
        private set

    /**
     * Unlike the other fields, this can be assigned from outside, and updateVerdict also sets it.
     */
    @Volatile
    var lastVerdictText: String = ""
    @Volatile
    var veredictosCount: Int = 0
        private set
    
    @Volatile
    var analisisNubeCount: Int = 0
        private set
    @Volatile
    var ocrCacheHitCount: Int = 0
        private set
    @Volatile
    var framesViejosCount: Int = 0
        private set
    @Volatile
    var duplicadosSemanticosCount: Int = 0
        private set
    @Volatile
    var preciosIncoherentesCount: Int = 0
        private set
    @Volatile
    var lecturasSinOfertaCount: Int = 0
        private set
    @Volatile
    var insistenciasCount: Int = 0
        private set

    @Volatile
    var refrescosWatchdogCount: Int = 0
        private set

    @Volatile
    var notifsFusionadasCount: Int = 0
        private set

    fun markRefrescoWatchdog() {
        refrescosWatchdogCount += 1
    }

    fun markNotifFusionada() {
        notifsFusionadasCount += 1
    }

    fun markFrameViejoDescartado() {
        framesViejosCount += 1
    }

    fun markDuplicadoSemantico() {
        duplicadosSemanticosCount += 1
    }

    fun markPrecioIncoherente() {
        preciosIncoherentesCount += 1
    }

    fun markLecturaSinOferta() {
        lecturasSinOfertaCount += 1
    }

    fun markInsistencia() {
        insistenciasCount += 1
    }

    fun markFrameReemplazadoEnCola() {
        framesReemplazadosCount += 1
    }

    /**
     * Each call increments exactly one of the two counters, so their sum is the number of frames
     * whose origin was recorded.
     */
    fun markOrigenFrame(porEmpuje: Boolean) {
        if (porEmpuje) framesPorEmpujeCount += 1 else framesPorBucleCount += 1
    }

    /**
     * Every notification raises the total. Only target ones raise the target count and replace
     * ultimaAppNotif, so that field keeps the last target package even after later non-target
     * notifications arrive.
     */
    fun markNotifRecibida(packageName: String, esObjetivo: Boolean) {
        notifTotalCount += 1
        if (esObjetivo) {
            notifObjetivoCount += 1
            ultimaAppNotif = packageName
        }
    }

    fun markAlertaDisparada() {
        alertasDisparadasCount += 1
    }

    fun markFrameProcesado() {
        framesProcesadosCount += 1
    }

    fun markFrameDescartadoPorCambio() {
        framesDescartadosPorCambioCount += 1
    }

    fun markAnalisisNube() {
        analisisNubeCount += 1
    }

    fun markOcrCacheHit() {
        ocrCacheHitCount += 1
    }

    fun markVeredicto() {
        veredictosCount += 1
    }

    fun updateVerdict(decision: String, verdictText: String) {
        lastDecision = decision
        lastVerdictText = verdictText
    }

    /**
     * The timestamp uses device local time in 24-hour form. SessionLogger receives the line
     * without it and adds its own millisecond stamp.
     */
    fun appendLog(line: String) {
        val hora = DateFormat.format("HH:mm:ss", System.currentTimeMillis())
        // A new list is built and reassigned instead of mutated, so a reader holding the old
        // reference keeps a consistent snapshot. takeLast keeps the newest 80 entries: with 80
        // entries already present, the oldest one drops when a new line is added.
        eventLog = (eventLog + "$hora  $line").takeLast(80)
        // También se escribe el evento en el archivo de sesión.
        SessionLogger.escribir(line)
    }

    /**
     * Zero means the service start has not been marked in this process.
     */
    fun markServiceStarted() {
        serviceStartedAtMillis = System.currentTimeMillis()
    }

    fun updateVisionStatus(status: String) {
        lastVisionStatus = status
    }

    /**
     * Also derives the status from the result: non-null gives "Completado" and null gives "Sin
     * resultado / error". This overwrites any status set earlier through updateVisionStatus.
     */
    fun updateVisionResult(result: ParsedTripAlert?) {
        lastVisionResult = result
        lastVisionStatus = if (result != null) "Completado" else "Sin resultado / error"
    }
}
