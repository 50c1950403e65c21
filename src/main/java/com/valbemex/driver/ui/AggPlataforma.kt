/*
 * Counts one platform's offers by colour plus summed price per hour; getters derive totals,
 * average and percentages, zero when empty.
 */
package com.valbemex.driver.ui

import com.valbemex.driver.model.Platform

/** Agregación del rendimiento de una plataforma. */
internal class AggPlataforma(val platform: Platform) {
    var verdes = 0
    var amarillos = 0
    var rojos = 0
    var aceptados = 0
    var sumaPricePerHour = 0.0

    val totalOfertas get() = verdes + amarillos + rojos
    val promedioPorHora get() =
        if (totalOfertas > 0) sumaPricePerHour / totalOfertas else 0.0
    /**
     * Integer division truncates: 2 of 3 gives 66.
     */
    val pctVerdes get() = if (totalOfertas > 0) verdes * 100 / totalOfertas else 0
    val pctAmarillos get() = if (totalOfertas > 0) amarillos * 100 / totalOfertas else 0
    val pctRojos get() = if (totalOfertas > 0) rojos * 100 / totalOfertas else 0
}
