package com.valbemex.driver.model

/**
 * A location-tagged offer record.
 * Stores the GPS point where an offer arrived.
 */
data class OfferLocation(
    val timestamp: Long,
    val lat: Double,
    val lng: Double,
    val platform: Platform,
    val decision: Decision,
    val pricePerKm: Double
)
