package com.valbemex.driver.model

/**
 * What ScoreEngine returns for one offer: the traffic-light decision and the metrics behind it.
 */
data class ScoreResult(
    val score: Double,
    val decision: Decision,
    val netPerHour: Double,
    val estimatedCost: Double,
    val reason: String,
    val grossPerKm: Double
)
