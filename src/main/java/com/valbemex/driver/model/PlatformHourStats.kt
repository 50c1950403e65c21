/*
 * Holds one platform's offer counts by colour for one weekday-and-hour cell, plus derived averages
 * and shares; each derived value is 0 for an empty cell.
 */
package com.valbemex.driver.model

/**
 * Aggregated stats per platform per weekday (ISO 1..7) and hour of day (0..23).
 */
data class PlatformHourStats(
    val platform: Platform,
    val dayOfWeek: Int,
    val hourOfDay: Int,
    val verdes: Int = 0,
    val amarillos: Int = 0,
    val rojos: Int = 0,
    val sumaPricePerHour: Double = 0.0
) {
    val totalOfertas: Int get() = verdes + amarillos + rojos
    val promedioPorHora: Double get() = if (totalOfertas > 0) sumaPricePerHour / totalOfertas else 0.0
    /**
     * Integer division rounds down: 2 green out of 3 offers gives 66.
     */
    val porcentajeVerdes: Int get() = if (totalOfertas > 0) (verdes * 100 / totalOfertas) else 0
    val porcentajeRojos: Int get() = if (totalOfertas > 0) (rojos * 100 / totalOfertas) else 0
}
