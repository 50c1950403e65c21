/*
 * Writes three offers, one taken trip and one yellow acceptance through HistoryRepository, then
 * reads them back through a fresh instance to check the hour, day and location aggregates. Each
 * write must also advance the shared revision counter.
 */
package com.valbemex.driver.data

import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.OfferLocation
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.PlatformDayStats
import com.valbemex.driver.model.PlatformHourStats
import com.valbemex.driver.model.ScoreResult
import com.valbemex.driver.model.TripRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistoryRepositoryTest {

    /**
     * Clearing the Calendar first zeroes the seconds and milliseconds, so the times compare
     * exactly. The values are in the default time zone.
     */
    private fun hora(dia: Int, h: Int, m: Int): Long =
        Calendar.getInstance().apply { clear(); set(2025, Calendar.MARCH, dia, h, m) }.timeInMillis

    /**
     * Only the decision, the per-hour value and the per-km value vary; the other ScoreResult
     * fields stay fixed.
     */
    private fun resultado(d: Decision, porHora: Double, porKm: Double) = ScoreResult(50.0, d, porHora, 10.0, "", porKm)

    @Test
    fun offersAndTakenTripsFeedHourDayAndPlaceStats() {
        val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()
        val repo = HistoryRepository(contexto)
        // The revision counter is shared by all instances, so the test compares against its value
        // before writing.
        val antes = HistoryRepository.revision
        // 3 March 2025 is a Monday, the 4th a Tuesday.
        repo.saveOffer(hora(3, 8, 30), Platform.UBER, resultado(Decision.VERDE, 300.0, 20.0), 19.43, -99.13)
        repo.saveOffer(hora(3, 8, 50), Platform.UBER, resultado(Decision.ROJO, 100.0, 5.0), null, null)
        repo.saveOffer(hora(4, 21, 10), Platform.DIDI, resultado(Decision.AMARILLO, 200.0, 10.0), 19.40, -99.10)
        repo.saveTripRecord(TripRecord(hora(3, 8, 31), Platform.UBER, 85.0, 1.2, 8.3, 5.0, 15.0, 120.0,
            Decision.VERDE, true, null, 19.43, -99.13))
        repo.registrarAceptacionAmarillo(Platform.DIDI)
        // Each of the five write calls above adds one.
        assertEquals(antes + 5, HistoryRepository.revision)

        // A fresh repository reads what the first one stored.
        val leido = HistoryRepository(contexto)
        // Stats are keyed by platform, weekday (Monday 1, Tuesday 2) and hour. The two UBER offers
        // at 8:30 and 8:50 add up to 300 + 100 = 400 per hour. The trip at 8:31 adds no count.
        assertEquals(
            setOf(
                PlatformHourStats(Platform.UBER, 1, 8, verdes = 1, rojos = 1, sumaPricePerHour = 400.0),
                PlatformHourStats(Platform.DIDI, 2, 21, amarillos = 1, sumaPricePerHour = 200.0),
            ),
            leido.loadHourStats().toSet()
        )
        // Day rows start at local midnight. UBER's per-km sum is 20 + 5 = 25, and its accepted
        // count of 1 comes from the trip record.
        assertEquals(
            listOf(
                PlatformDayStats(hora(3, 0, 0), Platform.UBER, verdes = 1, rojos = 1, aceptados = 1,
                    sumaPricePerHour = 400.0, sumaPricePerKm = 25.0),
                PlatformDayStats(hora(4, 0, 0), Platform.DIDI, amarillos = 1,
                    sumaPricePerHour = 200.0, sumaPricePerKm = 10.0),
            ),
            leido.loadDayStats()
        )
        // Only offers saved with coordinates appear here. The 8:50 offer with null coordinates is
        // missing, and so is the trip record's position.
        assertEquals(
            listOf(
                OfferLocation(hora(3, 8, 30), 19.43, -99.13, Platform.UBER, Decision.VERDE, 20.0),
                OfferLocation(hora(4, 21, 10), 19.40, -99.10, Platform.DIDI, Decision.AMARILLO, 10.0),
            ),
            leido.loadOfferLocations()
        )
    }
}
