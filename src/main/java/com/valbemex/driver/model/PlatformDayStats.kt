/*
 * Holds one platform's per-day offer counts and price sums, and derives totals, averages and
 * whole-number percentages from them, giving 0 for each derived value when no offers were counted.
 */
package com.valbemex.driver.model

/**
 * Aggregated stats per platform per day.
 */
data class PlatformDayStats(
    val dayStart: Long,
    val platform: Platform,
    val verdes: Int = 0,
    val amarillos: Int = 0,
    val rojos: Int = 0,
    val aceptados: Int = 0,
    val sumaPricePerHour: Double = 0.0,
    val sumaPricePerKm: Double = 0.0
) {
    /**
     * Only the three colour counts make up the total; aceptados is not included.
     */
    val totalOfertas: Int get() = verdes + amarillos + rojos
    val promedioPorHora: Double get() = if (totalOfertas > 0) sumaPricePerHour / totalOfertas else 0.0
    val promedioPorKm: Double get() = if (totalOfertas > 0) sumaPricePerKm / totalOfertas else 0.0
    /**
     * Integer division truncates, so 1 red of 3 offers gives 33 and the three percentages can sum
     * below 100.
     */
    val porcentajeRojas: Int get() = if (totalOfertas > 0) (rojos * 100 / totalOfertas) else 0
    val porcentajeVerdes: Int get() = if (totalOfertas > 0) (verdes * 100 / totalOfertas) else 0
    val porcentajeAmarillas: Int get() = if (totalOfertas > 0) (amarillos * 100 / totalOfertas) else 0
}
