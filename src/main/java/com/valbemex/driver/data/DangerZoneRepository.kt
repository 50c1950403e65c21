package com.valbemex.driver.data

import android.content.Context

import com.valbemex.driver.model.DangerZone
import com.valbemex.driver.model.DangerZoneSource

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Persistencia local en SharedPreferences de las zonas de atención. Sin base de
 * datos: el matching es una comparación Haversine lineal sobre la lista guardada.
 * Guarda todo como una cadena con separadores simples para evitar dependencias JSON.
 */
class DangerZoneRepository(context: Context) {
    private val prefs = context.getSharedPreferences("valbemex_driver_danger_zones", Context.MODE_PRIVATE)

    /** Todas las zonas guardadas (ordenadas de más reciente a más antigua). */
    fun loadZones(): List<DangerZone> {
        val raw = prefs.getString(KEY_ZONES, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        // One zone per line. toLine strips newlines and '|' from label and note, so free text
        // cannot split a record. Records that fail to parse are dropped without error.
        return raw.split(RECORD_BREAK)
            .mapNotNull { parseLine(it) }
            .sortedByDescending { it.createdAt }
    }

    /** Agrega una zona a la lista persistida. */
    fun addZone(zone: DangerZone) {
        // The whole list is read and rewritten on every add or remove. It is saved newest first
        // because loadZones sorts it.
        saveAll(loadZones() + zone)
    }

    /** Elimina una zona por id. */
    fun removeZone(id: String) {
        saveAll(loadZones().filterNot { it.id == id })
    }

    private fun saveAll(zonas: List<DangerZone>) {
        val raw = zonas.joinToString(RECORD_BREAK) { toLine(it) }
        prefs.edit().putString(KEY_ZONES, raw).apply()
    }

    /**
     * Zonas cuyo radio cubre ({@code lat},{@code lng}) y que están activas en
     * {@code nowMillis}. Radio inclusivo (<=). Conservan el orden de [loadZones].
     */
    fun matchNow(lat: Double, lng: Double, nowMillis: Long = System.currentTimeMillis()): List<DangerZone> {
        return loadZones()
            .filter { zone ->
                haversineMeters(lat, lng, zone.lat, zone.lng) <= zone.radiusMeters &&
                    zone.isActiveAt(nowMillis)
            }
    }

    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        // Great-circle distance in meters with r = 6 371 000 m. One degree of latitude gives about
        // 111 195 m.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun toLine(zone: DangerZone): String {
        // Days are sorted so the same set always serializes the same way. An empty set writes an
        // empty field, which parses back to an empty set.
        val days = zone.daysOfWeek.sorted().joinToString(",")
        return listOf(
            zone.id,
            zone.label.replace(SEPARATOR, " ").replace("\n", " "),
            zone.lat,
            zone.lng,
            zone.radiusMeters,
            zone.startHour,
            zone.endHour,
            days,
            zone.note.replace(SEPARATOR, " ").replace("\n", " "),
            zone.source.name,
            zone.createdAt,
        ).joinToString(SEPARATOR)
    }

    private fun parseLine(line: String): DangerZone? {
        val parts = line.split(SEPARATOR)
        // The record must have exactly the 11 fields written by toLine. Any other count rejects
        // the whole record.
        if (parts.size != 11) return null
        return runCatching {
            DangerZone(
                id = parts[0],
                label = parts[1],
                lat = parts[2].toDouble(),
                lng = parts[3].toDouble(),
                radiusMeters = parts[4].toDouble(),
                startHour = parts[5].toInt(),
                endHour = parts[6].toInt(),
                daysOfWeek = parts[7].split(",").mapNotNull { it.toIntOrNull() }.toSet(),
                note = parts[8],
                source = runCatching { DangerZoneSource.valueOf(parts[9]) }.getOrElse { DangerZoneSource.LOCAL },
                createdAt = parts[10].toLong(),
            )
        }.getOrNull()
    }

    companion object {
        private const val KEY_ZONES = "danger_zones"
        private const val SEPARATOR = "|"
        private const val RECORD_BREAK = "\n"
    }
}
