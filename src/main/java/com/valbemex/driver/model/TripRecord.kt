package com.valbemex.driver.model

/**
 * A trip the driver took (tapped on the semáforo), as stored in the history.
 */
data class TripRecord(
    val timestamp: Long,
    val platform: Platform,
    val price: Double,
    val pickupKm: Double,
    val tripKm: Double,
    val pickupMin: Double,
    val tripMin: Double,
    val score: Double,
    val decision: Decision,
    val aceptado: Boolean,
    val nota: String?,
    val lat: Double?,
    val lng: Double?
)
