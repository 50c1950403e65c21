/*
 * Immutable value pairing a label with a nullable winning Platform and two figures.
 */
package com.valbemex.driver.ui

import com.valbemex.driver.model.Platform

internal data class GanadorPeriodo(
    val etiqueta: String,
    val ganador: Platform?,
    val promedioPorHora: Double,
    val cuantasApps: Int,
)
