package com.valbemex.driver.capture

import com.valbemex.driver.data.DiagnosticBuffer
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.ScoreResult
import com.valbemex.driver.model.TripRecord

/**
 * Deferred save: nothing is stored until invoked, when the taken trip is recorded with the
 * ScoreResult it was shown with.
 */
internal class GuardarViaje(
    private val ahora: Long,
    private val plataforma: Platform,
    private val precio: Double,
    private val pickupKm: Double,
    private val tripKm: Double,
    private val pickupMin: Double,
    private val tripMinFinal: Double,
    private val resultado: ScoreResult,
    private val pos: Pair<Double, Double>?,
    private val repo: HistoryRepository
) : () -> Unit {
    override fun invoke() {
        repo.saveTripRecord(
            TripRecord(
                ahora,
                plataforma,
                precio,
                pickupKm,
                tripKm,
                pickupMin,
                tripMinFinal,
                resultado.score,
                resultado.decision,
                true,
                null,
                pos?.first,
                pos?.second
            )
        )
        // Registra la aceptación de un viaje AMARILLO.
        if (resultado.decision == Decision.AMARILLO) repo.registrarAceptacionAmarillo(plataforma)
        // The price is rounded to whole units, e.g. 12.6 is logged as "$13".
        DiagnosticBuffer.appendLog("💾 Viaje guardado ($${"%.0f".format(precio)}) — ${resultado.decision}")
    }
}
