package com.valbemex.driver.model

// ----- LO QUE EL SISTEMA DEVUELVE AL DRIVER -----

data class DailySummaryResult(
    val totalEarnings: Double,
    val netProfit: Double,
    val netProfitPerKm: Double,
    val netProfitPerHour: Double?,      // null si no metió horas
    val verdict: DayVerdict,
    val summary: String                  // mensaje para mostrar
)
