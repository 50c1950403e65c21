package com.valbemex.driver.model

// ----- LO QUE EL DRIVER ESCRIBE AL FINAL DEL DÍA -----

data class DailySummaryInput(
    val kmDriven: Double,
    val fuelSpent: Double,
    val uberEarnings: Double,
    val didiEarnings: Double,
    val indriveEarnings: Double,
    val hoursWorked: Double? = null // opcional
)
