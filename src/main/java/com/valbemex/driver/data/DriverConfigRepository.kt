/*
 * Saves five numeric driver thresholds in a private SharedPreferences file and rebuilds a
 * DriverConfig from them. Values are stored as Float, so a Double may not round-trip exactly. The
 * weights and the fatigue setting are never stored: load takes them from the DriverConfig
 * defaults, so any values passed to save for them are lost.
 */
package com.valbemex.driver.data

import android.content.Context
import com.valbemex.driver.model.DriverConfig

class DriverConfigRepository(context: Context) {
    private val prefs = context.getSharedPreferences("valbemex_driver_config", Context.MODE_PRIVATE)

    /**
     * A missing key falls back to the matching DriverConfig default, so a fresh install returns
     * the defaults unchanged.
     */
    fun load(): DriverConfig {
        val defaults = DriverConfig()
        return DriverConfig(
            minPricePerKm = prefs.getFloat(KEY_MIN_PRICE_KM, defaults.minPricePerKm.toFloat()).toDouble(),
            minPricePerHour = prefs.getFloat(KEY_MIN_PRICE_HOUR, defaults.minPricePerHour.toFloat()).toDouble(),
            fuelEfficiencyKmPerLiter = prefs.getFloat(KEY_FUEL_EFFICIENCY, defaults.fuelEfficiencyKmPerLiter.toFloat()).toDouble(),
            fuelPricePerLiter = prefs.getFloat(KEY_FUEL_PRICE_LITER, defaults.fuelPricePerLiter.toFloat()).toDouble(),
            maxPickupMinutes = prefs.getFloat(KEY_MAX_PICKUP_MIN, defaults.maxPickupMinutes.toFloat()).toDouble(),
            weightPricePerHour = defaults.weightPricePerHour,
            weightZoneSafety = defaults.weightZoneSafety,
            weightZoneProfitability = defaults.weightZoneProfitability,
            fatiguePenaltyAfterHours = defaults.fatiguePenaltyAfterHours,
        )
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * load right after save returns the new values.
     */
    fun save(config: DriverConfig) {
        prefs.edit()
            .putFloat(KEY_MIN_PRICE_KM, config.minPricePerKm.toFloat())
            .putFloat(KEY_MIN_PRICE_HOUR, config.minPricePerHour.toFloat())
            .putFloat(KEY_FUEL_EFFICIENCY, config.fuelEfficiencyKmPerLiter.toFloat())
            .putFloat(KEY_FUEL_PRICE_LITER, config.fuelPricePerLiter.toFloat())
            .putFloat(KEY_MAX_PICKUP_MIN, config.maxPickupMinutes.toFloat())
            .apply()
    }

    /**
     * These strings are the stored names, so renaming one makes existing installs fall back to the
     * default for that field.
     */
    companion object {
        private const val KEY_MIN_PRICE_KM = "min_price_per_km"
        private const val KEY_MIN_PRICE_HOUR = "min_price_per_hour"
        private const val KEY_FUEL_EFFICIENCY = "fuel_efficiency_km_per_liter"
        private const val KEY_FUEL_PRICE_LITER = "fuel_price_per_liter"
        private const val KEY_MAX_PICKUP_MIN = "max_pickup_minutes"
    }
}
