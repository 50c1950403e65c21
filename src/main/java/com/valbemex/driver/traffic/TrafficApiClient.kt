package com.valbemex.driver.traffic

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Cliente mínimo de TomTom Routing API. Sin dependencias nuevas (solo
 * java.net para HTTP + org.json que ya viene en Android).
 *
 * Endpoint usado:
 *   https://api.tomtom.com/routing/1/calculateRoute/{origin}:{destination}/json
 *     ?key={apiKey}&traffic=true&routeType=fastest
 *
 * Devuelve la duración con tráfico en minutos. Si la API falla (sin red,
 * límite alcanzado, key inválida) retorna null.
 *
 * IMPORTANTE: las llamadas son síncronas, así que el caller debe invocar
 * desde un dispatcher de IO via coroutines.
 */
object TrafficApiClient {

    data class LatLng(val lat: Double, val lng: Double)

    /**
     * Geocodifica una dirección de texto a coordenadas usando el endpoint
     * de Search de TomTom. Devuelve null si no encuentra resultados.
     */
    fun geocode(address: String, apiKey: String): LatLng? {
        /**
         * Blank key or address returns null before any network call.
         */
        if (apiKey.isBlank() || address.isBlank()) return null
        return try {
            // Encoding keeps characters such as '/' or '?' in the address from altering the URL
            // path or query.
            val encoded = URLEncoder.encode(address, "UTF-8")
            val url =
                "https://api.tomtom.com/search/2/geocode/$encoded.json" +
                    "?key=$apiKey&limit=1"
            val json = httpGetJson(url) ?: return null
            val results = json.optJSONArray("results") ?: return null
            if (results.length() == 0) return null
            val first = results.getJSONObject(0)
            val pos = first.optJSONObject("position") ?: return null
            // The response uses "lon", not "lng". A missing field throws, which the catch below
            // turns into null.
            LatLng(pos.getDouble("lat"), pos.getDouble("lon"))
        } catch (e: Exception) {
            Log.w(TAG, "geocode falló para '$address': ${e.message}")
            null
        }
    }

    /**
     * Devuelve los minutos estimados con tráfico, o null si la API no
     * responde. Síncrona — usar en Dispatchers.IO.
     */
    fun getTrafficAwareMinutes(
        origin: LatLng,
        destination: LatLng,
        apiKey: String,
    ): Double? {
        if (apiKey.isBlank()) return null
        return try {
            // Format is "lat,lng:lat,lng", e.g. "19.43,-99.13:19.36,-99.18". Double templates
            // always use '.' as the decimal separator.
            val waypoints = "${origin.lat},${origin.lng}:${destination.lat},${destination.lng}"
            val url =
                "https://api.tomtom.com/routing/1/calculateRoute/$waypoints/json" +
                    "?key=$apiKey&traffic=true&routeType=fastest"
            val json = httpGetJson(url) ?: return null
            val routes = json.optJSONArray("routes") ?: return null
            if (routes.length() == 0) return null
            val summary = routes.getJSONObject(0).optJSONObject("summary") ?: return null
            // NaN marks a missing field. For example, 1500 seconds gives 25.0 minutes.
            val seconds = summary.optDouble("travelTimeInSeconds", Double.NaN)
            if (seconds.isNaN()) null else seconds / 60.0
        } catch (e: Exception) {
            Log.w(TAG, "getTrafficAwareMinutes falló: ${e.message}")
            null
        }
    }

    /**
     * Wrapper que geocodifica origin y destination y devuelve minutos con
     * tráfico de un solo golpe.
     */
    fun getTrafficAwareMinutesFromAddresses(
        originAddress: String,
        destAddress: String,
        apiKey: String,
    ): Double? {
        // This makes three sequential requests, each with its own timeouts, and the first null
        // stops the rest.
        val o = geocode(originAddress, apiKey) ?: return null
        val d = geocode(destAddress, apiKey) ?: return null
        return getTrafficAwareMinutes(o, d, apiKey)
    }

    private fun httpGetJson(urlString: String): JSONObject? {
        // Opening the connection is outside the try, so a malformed URL throws to the caller's
        // catch.
        val conn = URL(urlString).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            // Timeouts are in milliseconds and apply separately to connect and to each read.
            conn.connectTimeout = 6_000
            conn.readTimeout = 6_000
            val code = conn.responseCode
            val stream =
                if (code in 200..299) conn.inputStream else conn.errorStream
            // The error body is read too, so it can be logged. A null stream gives null.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: return null
            if (code !in 200..299) {
                Log.w(TAG, "HTTP $code: $body")
                return null
            }
            // A body that isn't a JSON object throws here, and the callers catch it.
            JSONObject(body)
        } finally {
            // Runs on every path, including early returns and exceptions.
            conn.disconnect()
        }
    }
}

private const val TAG = "TrafficApiClient"
