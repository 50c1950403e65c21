/*
 * Keeps three SQLite tables behind a single open helper: scored offers, trips the driver took, and
 * yellow offers the driver took. Every insert bumps the shared revision counter so Compose screens
 * re-run their reads. The hour, day and location reports all read the offers table in timestamp
 * order through one private reader, which hands each valid row to a callback. The reports then
 * fold those rows into maps keyed by cell. Platform and decision are stored by enum name and
 * parsed back, so a row whose name no longer matches a constant drops out of every report.
 */
package com.valbemex.driver.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.OfferLocation
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.PlatformDayStats
import com.valbemex.driver.model.PlatformHourStats
import com.valbemex.driver.model.ScoreResult
import com.valbemex.driver.model.TripRecord

import java.util.Calendar

/**
 * Historial local en SQLite: cada oferta evaluada (hora, plataforma, color, neto por hora,
 * bruto por km y lugar si se conocía) y cada viaje tomado desde el semáforo. De aquí salen
 * Ranking, Cuándo y Mapa. Días y horas se cuentan en la zona horaria del teléfono.
 */
class HistoryRepository(context: Context) {

    /**
     * Built on the application context, so a repository that outlives a screen does not keep that
     * screen alive; the tables are created on the first database access.
     */
    private val db = BaseHistorial(context.applicationContext)

    /** Stores one scored offer; [lat]/[lng] are null when the place was unknown. */
    fun saveOffer(timestamp: Long, platform: Platform, resultado: ScoreResult, lat: Double?, lng: Double?) {
        // A null lat or lng is stored as SQL NULL; loadOfferLocations keeps only rows where both
        // are present.
        val fila = ContentValues().apply {
            put("timestamp", timestamp)
            put("platform", platform.name)
            put("decision", resultado.decision.name)
            put("net_per_hour", resultado.netPerHour)
            put("gross_per_km", resultado.grossPerKm)
            put("lat", lat)
            put("lng", lng)
        }
        // The insert finishes on the caller's thread before revision changes, so a read keyed on
        // the new revision already sees the row.
        db.writableDatabase.insert(TABLA_OFERTAS, null, fila)
        avisarCambio()
    }

    /** Stores a trip the driver took (tapped on the semáforo). */
    fun saveTripRecord(record: TripRecord) {
        val fila = ContentValues().apply {
            put("timestamp", record.timestamp)
            put("platform", record.platform.name)
            put("price", record.price)
            put("pickup_km", record.pickupKm)
            put("trip_km", record.tripKm)
            put("pickup_min", record.pickupMin)
            put("trip_min", record.tripMin)
            put("score", record.score)
            put("decision", record.decision.name)
            // Stored as 1 or 0; loadDayStats counts a trip only when this is 1.
            put("aceptado", if (record.aceptado) 1 else 0)
            put("nota", record.nota)
            put("lat", record.lat)
            put("lng", record.lng)
        }
        db.writableDatabase.insert(TABLA_VIAJES, null, fila)
        avisarCambio()
    }

    /** Records that the driver took a yellow (AMARILLO) offer on [platform]. */
    fun registrarAceptacionAmarillo(platform: Platform) {
        val fila = ContentValues().apply {
            // The time is taken at the moment of the call rather than passed in.
            put("timestamp", System.currentTimeMillis())
            put("platform", platform.name)
        }
        db.writableDatabase.insert(TABLA_AMARILLOS, null, fila)
        avisarCambio()
    }

    /** Offers per platform × ISO weekday (1 = Monday) × hour of day (0..23), local time. */
    fun loadHourStats(): List<PlatformHourStats> {
        // One calendar, in the phone's default zone, is reused for every row because leerOfertas
        // calls back synchronously, one row at a time.
        val cal = Calendar.getInstance()
        // Insertion order is kept, so the result lists cells in the order their first offer
        // appeared, not sorted by day or hour.
        val celdas = LinkedHashMap<Triple<Platform, Int, Int>, PlatformHourStats>()
        leerOfertas { ts, plataforma, decision, netoHora, _, _, _ ->
            cal.timeInMillis = ts
            val dow = cal.get(Calendar.DAY_OF_WEEK)
            // Calendar numbers Sunday 1 through Saturday 7, and this shift gives ISO numbers:
            // Monday 2 becomes 1, Saturday 7 becomes 6, Sunday 1 becomes 7.
            val diaIso = if (dow == Calendar.SUNDAY) 7 else dow - 1
            val clave = Triple(plataforma, diaIso, cal.get(Calendar.HOUR_OF_DAY))
            // A cell seen for the first time starts from the zero defaults; the copy then adds one
            // to the matching colour and adds the row's net per hour to the sum.
            val s = celdas[clave] ?: PlatformHourStats(plataforma, clave.second, clave.third)
            celdas[clave] = s.copy(
                verdes = s.verdes + (if (decision == Decision.VERDE) 1 else 0),
                amarillos = s.amarillos + (if (decision == Decision.AMARILLO) 1 else 0),
                rojos = s.rojos + (if (decision == Decision.ROJO) 1 else 0),
                sumaPricePerHour = s.sumaPricePerHour + netoHora,
            )
        }
        return celdas.values.toList()
    }

    /**
     * Offers per (local day start millis, platform): colours, sums of net per hour and gross per
     * km, and [PlatformDayStats.aceptados] = trips taken that day. Ordered by day.
     */
    fun loadDayStats(): List<PlatformDayStats> {
        // Keyed by local midnight plus platform, so one platform's offers on the same calendar day
        // land in one entry.
        val dias = LinkedHashMap<Pair<Long, Platform>, PlatformDayStats>()
        leerOfertas { ts, plataforma, decision, netoHora, brutoKm, _, _ ->
            val clave = inicioDelDia(ts) to plataforma
            val s = dias[clave] ?: PlatformDayStats(clave.first, plataforma)
            dias[clave] = s.copy(
                verdes = s.verdes + (if (decision == Decision.VERDE) 1 else 0),
                amarillos = s.amarillos + (if (decision == Decision.AMARILLO) 1 else 0),
                rojos = s.rojos + (if (decision == Decision.ROJO) 1 else 0),
                sumaPricePerHour = s.sumaPricePerHour + netoHora,
                sumaPricePerKm = s.sumaPricePerKm + brutoKm,
            )
        }
        // Second pass: each trip marked as taken adds one to aceptados. A day with trips but no
        // stored offers still gets an entry, with zero colours.
        db.readableDatabase.rawQuery(
            "SELECT timestamp, platform FROM $TABLA_VIAJES WHERE aceptado = ?", arrayOf("1")
        ).use { c ->
            while (c.moveToNext()) {
                // Trips whose platform name no longer parses are skipped, as offers are.
                val plataforma = plataformaDe(c.getString(1)) ?: continue
                val clave = inicioDelDia(c.getLong(0)) to plataforma
                val s = dias[clave] ?: PlatformDayStats(clave.first, plataforma)
                dias[clave] = s.copy(aceptados = s.aceptados + 1)
            }
        }
        // Sorted by day, then by platform in enum declaration order, because the trips pass can
        // append days out of order.
        return dias.values.sortedWith(compareBy({ it.dayStart }, { it.platform }))
    }

    /** Offers whose place was known, oldest first. */
    fun loadOfferLocations(): List<OfferLocation> {
        // Offers missing either coordinate are left out; the list keeps the query's timestamp
        // order.
        val lugares = mutableListOf<OfferLocation>()
        leerOfertas { ts, plataforma, decision, _, brutoKm, lat, lng ->
            if (lat != null && lng != null) lugares += OfferLocation(ts, lat, lng, plataforma, decision, brutoKm)
        }
        return lugares
    }

    /** Recorre las ofertas guardadas en orden de tiempo; filas con nombres desconocidos se saltan. */
    private fun leerOfertas(
        fila: (Long, Platform, Decision, Double, Double, Double?, Double?) -> Unit
    ) {
        // Ordering in SQL is what gives callers oldest-first rows and first-appearance cell order.
        db.readableDatabase.rawQuery(
            "SELECT timestamp, platform, decision, net_per_hour, gross_per_km, lat, lng " +
                "FROM $TABLA_OFERTAS ORDER BY timestamp", null
        ).use { c ->
            while (c.moveToNext()) {
                val plataforma = plataformaDe(c.getString(1)) ?: continue
                // A decision name that no longer matches a constant makes valueOf throw;
                // runCatching turns that into a skipped row.
                val decision = runCatching { Decision.valueOf(c.getString(2)) }.getOrNull() ?: continue
                // net_per_hour and gross_per_km are NOT NULL columns, so plain getDouble is enough
                // for them; lat and lng may be NULL and go through dobleONulo.
                fila(c.getLong(0), plataforma, decision, c.getDouble(3), c.getDouble(4), c.dobleONulo(5), c.dobleONulo(6))
            }
        }
    }

    /**
     * Checks isNull first, so a NULL coordinate comes back as null rather than as a number.
     */
    private fun Cursor.dobleONulo(i: Int): Double? = if (isNull(i)) null else getDouble(i)

    /**
     * A null or unknown name gives null, which every caller treats as a row to skip.
     */
    private fun plataformaDe(nombre: String?): Platform? =
        runCatching { Platform.valueOf(nombre.orEmpty()) }.getOrNull()

    /**
     * Truncates to local midnight of the same day, so 14:35:20.500 becomes 00:00:00.000 and every
     * time on that day shares one key.
     */
    private fun inicioDelDia(ts: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ts
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Schema version 1; onCreate runs only when the database file does not exist yet.
     */
    private class BaseHistorial(context: Context) : SQLiteOpenHelper(context, NOMBRE_BD, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLA_OFERTAS (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, " +
                    "platform TEXT NOT NULL, decision TEXT NOT NULL, net_per_hour REAL NOT NULL, " +
                    "gross_per_km REAL NOT NULL, lat REAL, lng REAL)"
            )
            // Every trip column except timestamp and platform may be NULL; saveTripRecord fills
            // all of them, with nota, lat and lng possibly null.
            db.execSQL(
                "CREATE TABLE $TABLA_VIAJES (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, " +
                    "platform TEXT NOT NULL, price REAL, pickup_km REAL, trip_km REAL, pickup_min REAL, " +
                    "trip_min REAL, score REAL, decision TEXT, aceptado INTEGER, nota TEXT, lat REAL, lng REAL)"
            )
            db.execSQL(
                "CREATE TABLE $TABLA_AMARILLOS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "timestamp INTEGER NOT NULL, platform TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * revision lives in the companion, so a write through any instance notifies screens that read
     * through another.
     */
    companion object {
        private const val NOMBRE_BD = "valbemex_driver_history.db"
        private const val TABLA_OFERTAS = "ofertas"
        private const val TABLA_VIAJES = "viajes"
        private const val TABLA_AMARILLOS = "amarillos_aceptados"

        /** Bumped by every write; Compose screens key their history reads on it. */
        var revision by mutableIntStateOf(0)
            private set

        private fun avisarCambio() {
            // Locked so that two threads writing at once each add one, instead of both writing the
            // same new value.
            synchronized(this) { revision++ }
        }
    }
}
