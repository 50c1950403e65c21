package com.valbemex.driver.parsing

import com.valbemex.driver.model.Platform

/**
 * An offer read off a ride app's card: platform, price, and the pickup and trip legs
 * (minutes and km; 0 when the card does not show them).
 */
data class ParsedTripAlert(
    val platform: Platform,
    val price: Double,
    val pickupMinutes: Double,
    val pickupKm: Double,
    val tripMinutes: Double,
    val tripKm: Double
)
