/*
 * Keeps the vision-fallback and traffic settings in a private SharedPreferences file. Each
 * property reads its own key on every access and writes it with apply(), so nothing is cached here
 * and saves finish asynchronously.
 */
package com.valbemex.driver.data

import android.content.Context

import com.valbemex.driver.parsing.VisionTripAlertAnalyzer

class ApiSettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("valbemex_driver_api_settings", Context.MODE_PRIVATE)

    /**
     * Returns an empty string when nothing is saved.
     */
    var apiKey: String
        get() = prefs.getString(KEY_API_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_API_KEY, value).apply()

    var isVisionFallbackEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /**
     * A missing or unrecognised stored name falls back to GEMINI, because valueOf throws and
     * runCatching turns that into null.
     */
    var provider: VisionTripAlertAnalyzer.Provider
        get() = prefs.getString(KEY_PROVIDER, VisionTripAlertAnalyzer.Provider.GEMINI.name)
            ?.let { runCatching { VisionTripAlertAnalyzer.Provider.valueOf(it) }.getOrNull() }
            ?: VisionTripAlertAnalyzer.Provider.GEMINI
        set(value) = prefs.edit().putString(KEY_PROVIDER, value.name).apply()

    var trafficApiKey: String
        get() = prefs.getString(KEY_TRAFFIC_API_KEY, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TRAFFIC_API_KEY, value).apply()

    /**
     * Renaming any of these keys leaves values saved under the old name unreadable.
     */
    companion object {
        private const val KEY_API_KEY = "anthropic_api_key"
        private const val KEY_ENABLED = "vision_fallback_enabled"
        private const val KEY_PROVIDER = "vision_provider"
        // Token de Mapbox.
        private const val KEY_TRAFFIC_API_KEY = "mapbox_token"
    }
}
