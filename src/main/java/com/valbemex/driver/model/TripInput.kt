package com.valbemex.driver.model

/**
 * One offer as ScoreEngine reads it: the offered price and the pickup and trip legs.
 */
data class TripInput(
    val offeredPrice: Double,
    val pickupDistanceKm: Double,
    val pickupTimeMinutes: Double,
    val tripDistanceKm: Double,
    val tripTimeMinutes: Double
)
