package com.valbemex.driver.model

/**
 * Daily driving record.
 */
data class DailyRecord(
    val timestamp: Long,
    val kmDriven: Double,
    val fuelSpent: Double,
    val uberEarnings: Double,
    val didiEarnings: Double,
    val indriveEarnings: Double,
    val hoursWorked: Double?,
    val netProfit: Double,
    val netProfitPerKm: Double,
    val netProfitPerHour: Double?,
    val verdict: DayVerdict
)
