/*
 * Checks MapaScreen when the phone has no location. It stores two offers and one danger zone,
 * composes the screen, and captures the window as a bitmap. It then checks which marker colours
 * are drawn and how the platform filter chips change them. The region, the offers and the zone are
 * all written to their repositories before setContent, so the screen shows them on its first draw.
 */
package com.valbemex.driver.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.RegionRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.DangerZone
import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.ScoreResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MapaScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Each colour is matched exactly against full ARGB pixels. Blended edge pixels never match, so
     * colores only reports whether a colour appears at all: green for the VERDE offer, red for the
     * ROJO offer, and orange for the zone.
     */
    private val verde = 0xFF27F53F.toInt()
    private val rojo = 0xFFF7164B.toInt()
    private val zona = 0xFFFF8A00.toInt()

    /** Which of the point and zone colours are on screen. */
    private fun colores(): Set<Int> {
        // Waits for composition and drawing to settle, so the capture shows the state after the
        // last click.
        compose.waitForIdle()
        val vista = compose.activity.window.decorView
        val img = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(img))
        // getPixels fills the array row by row with a stride of one bitmap width, so the array
        // holds every pixel once.
        val px = IntArray(img.width * img.height).also { img.getPixels(it, 0, img.width, 0, 0, img.width, img.height) }
        return px.filter { it == verde || it == rojo || it == zona }.toSet()
    }

    /** Without a phone location: reference point, the offers as coloured points, the zone as a circle, and the filter. */
    @Test fun puntosZonasYFiltro() {
        val app: Application = ApplicationProvider.getApplicationContext()
        RegionRepository(app).elegirManualmente("MX")
        val historial = HistoryRepository(app)
        val zonas = DangerZoneRepository(app)
        val ahora = System.currentTimeMillis()
        // The UBER offer is stored as ROJO and the DIDI offer as VERDE, so each platform is linked
        // to exactly one marker colour.
        historial.saveOffer(ahora, Platform.UBER, ScoreResult(0.1, Decision.ROJO, 90.0, 20.0, "", 6.0), 19.4350, -99.1330)
        historial.saveOffer(ahora, Platform.DIDI, ScoreResult(0.9, Decision.VERDE, 300.0, 20.0, "", 14.0), 19.4300, -99.1350)
        zonas.addZone(DangerZone("z1", "Centro", 19.4326, -99.1332, 400.0, startHour = 0, endHour = 0))
        compose.setContent { MapaScreen(historial, zonas, DriverConfigRepository(app)) }

        // With no phone location the "no location" text shows, but the stored offers still give
        // points, so the "no points" text stays hidden.
        compose.onNodeWithText(Textos.get("mapa_sin_ubicacion")).assertExists()
        compose.onNodeWithText(Textos.get("mapa_sin_puntos")).assertDoesNotExist()
        assertEquals(setOf(verde, rojo, zona), colores())

        // Filtering to DIDI hides the red UBER point. The zone circle is not tied to a platform
        // and stays on screen.
        compose.onNodeWithText("DIDI").performClick()
        assertEquals(setOf(verde, zona), colores())
        // There is no INDRIVE offer, so this filter leaves the map with no points.
        compose.onNodeWithText("INDRIVE").performClick()
        compose.onNodeWithText(Textos.get("mapa_sin_puntos")).assertExists()
        // The "all" chip brings back both points and the zone.
        compose.onNodeWithText(Textos.get("mapa_todas")).performClick()
        assertEquals(setOf(verde, rojo, zona), colores())
    }
}
