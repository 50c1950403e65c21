package com.valbemex.driver.engine

import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.DriverConfig
import com.valbemex.driver.model.ScoreResult
import com.valbemex.driver.model.TripInput

/**
 * Motor de decisión del Valbemex.
 *
 * Evalúa el viaje contra los OBJETIVOS del conductor, no contra el precio en
 * bruto. La métrica central es el NETO POR HORA:
 *
 *   neto = oferta − costo estimado (pickup + viaje)
 *   por_hora = neto / (tiempo total de viaje)
 *
 * Estados:
 * - VERDE:    cumple todos los objetivos configurados → ir.
 * - AMARILLO: ninguno cae por debajo del 80%, pero alguno no se cumple → tú decides.
 * - ROJO:     cae por debajo del 80% en alguno → saltar.
 *
 * Sin objetivos configurados el resultado es AMARILLO y el motivo lo indica.
 * Puro, sin Android — testeable y auditable.
 */
object ScoreEngine {

    /** Por debajo de este porcentaje del objetivo, el viaje es ROJO. */
    private const val UMBRAL_VETO_ROJO = 0.80

    /**
     * Worked example: pickup 2 km in 5 min, trip 8 km in 25 min, fuel 5 per km, offer 300. Cost is
     * 10 × 5 = 50 and time is 0.5 h, so net per hour is (300 − 50) / 0.5 = 500 and gross per km is
     * 300 / 10 = 30.
     */
    fun evaluate(input: TripInput, config: DriverConfig): ScoreResult {
        val distKm = input.pickupDistanceKm + input.tripDistanceKm
        val costo = distKm * config.fuelCostPerKm
        val tiempoHoras = (input.pickupTimeMinutes + input.tripTimeMinutes) / 60.0

        // Métricas calculadas. Valen 0 cuando la inversión (tiempo o km)
        // es cero, en lugar de dividir por cero.
        val netoPorHora = if (tiempoHoras > 0) (input.offeredPrice - costo) / tiempoHoras
                          else 0.0
        // The per-km metric uses the gross offer; only the hourly metric subtracts the cost.
        val brutoPorKm = if (distKm > 0) input.offeredPrice / distKm else 0.0

        // Cuál objetivo corresponde a cada métrica. Manda la MÁS BAJA: la
        // métrica en la que vas peor es la que decide el color.
        val evalHora = tiempoHoras > 0 && config.minPricePerHour > 0
        val evalKm = distKm > 0 && config.minPricePerKm > 0
        val relHora = if (evalHora) netoPorHora / config.minPricePerHour else Double.NaN
        val relKm = if (evalKm) brutoPorKm / config.minPricePerKm else Double.NaN
        // The NaN placeholders never reach the list. A metric enters only when its objective is
        // above 0 and its divisor is non-zero.
        val relaciones = listOfNotNull(relHora.takeIf { evalHora }, relKm.takeIf { evalKm })

        // Sin datos para dar ningún veredicto: jamás VERDE. Amarillo honesto.
        val decision = when {
            relaciones.isEmpty() -> Decision.AMARILLO
            // This check must stay before the < 1.0 one. Any ratio under 0.80 is also under 1.0
            // and would otherwise come out AMARILLO.
            relaciones.any { it < UMBRAL_VETO_ROJO } -> Decision.ROJO
            relaciones.any { it < 1.0 } -> Decision.AMARILLO
            else -> Decision.VERDE
        }

        // This is the lowest ratio, clamped to 0..2, as a percentage. Ratios 0.9 and 1.3 give 90,
        // a ratio of 3.0 caps at 200, and no ratios give 0.
        val score = ((relaciones.minOrNull() ?: 0.0).coerceIn(0.0, 2.0) * 100.0)
        val reason = buildReason(decision, netoPorHora, brutoPorKm, config, evalHora, evalKm)

        return ScoreResult(
            score = score,
            decision = decision,
            netPerHour = netoPorHora,
            estimatedCost = costo,
            reason = reason,
            grossPerKm = brutoPorKm
        )
    }

    private fun buildReason(
        decision: Decision,
        netPerHour: Double,
        grossPerKm: Double,
        config: DriverConfig,
        evalHora: Boolean,
        evalKm: Boolean
    ): String {
        val partes = mutableListOf<String>()
        if (evalHora) partes.add("%.0f/h".format(netPerHour))
        if (evalKm) partes.add("%.1f/km".format(grossPerKm))
        val resumen = if (partes.isEmpty()) Textos.get("veredicto_sin_datos")
                      else partes.joinToString(" · ")

        val debajoHora = evalHora && netPerHour < config.minPricePerHour
        val debajoKm = evalKm && grossPerKm < config.minPricePerKm

        val leyenda = when (decision) {
            Decision.VERDE -> Textos.f(
                "veredicto_verde",
                "%.0f".format(config.minPricePerHour),
                "%.1f".format(config.minPricePerKm)
            )
            Decision.ROJO -> when {
                debajoHora && debajoKm -> Textos.get("veredicto_rojo_ambos")
                debajoKm -> Textos.get("veredicto_rojo_km")
                else -> Textos.get("veredicto_rojo_hora")
            }
            Decision.AMARILLO -> when {
                // partes is empty exactly when relaciones was empty, since both follow evalHora
                // and evalKm.
                partes.isEmpty() -> Textos.get("veredicto_sin_config")
                debajoKm -> Textos.get("veredicto_amarillo_km")
                debajoHora -> Textos.get("veredicto_amarillo_hora")
                else -> Textos.get("veredicto_amarillo_cerca")
            }
        }
        return "$resumen. $leyenda"
    }
}
