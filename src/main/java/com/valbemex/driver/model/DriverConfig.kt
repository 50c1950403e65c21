package com.valbemex.driver.model

/**
 * Driver configuration: fuel economy and minimum objectives.
 */
data class DriverConfig(
    // Minimum objectives
    val minPricePerKm: Double = 0.0,
    val minPricePerHour: Double = 0.0,

    // Fuel costs
    val fuelEfficiencyKmPerLiter: Double = 0.0,
    val fuelPricePerLiter: Double = 0.0,

    // Maximum pickup time in minutes
    val maxPickupMinutes: Double = 10.0,

    // Scoring weights for each factor
    val weightPricePerHour: Double = 1.0,
    val weightZoneSafety: Double = 0.0,
    val weightZoneProfitability: Double = 0.0,

    // Fatigue threshold in hours of driving
    val fatiguePenaltyAfterHours: Double = 8.0
) {
    /** Calculated fuel cost per km; 0 when the efficiency is not set */
    val fuelCostPerKm: Double
        get() = if (fuelEfficiencyKmPerLiter > 0)
            /**
             * Example: 24.0 per liter at 12 km per liter gives 2.0 per km. Zero or negative
             * efficiency yields 0 rather than Infinity or a negative cost.
             */
            fuelPricePerLiter / fuelEfficiencyKmPerLiter else 0.0
}
