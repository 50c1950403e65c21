/*
 * Checks the Ranking screen, its period chips and its buttons, and checks that the other tabs read
 * the same stored history. The first test starts the full app from MainActivity. The second
 * composes RankingScreen on its own, from an empty history. The offer helper writes to one
 * HistoryRepository built on the application context, and that repository is what the screens
 * read.
 */
package com.valbemex.driver.ui

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.MainActivity
import com.valbemex.driver.SesionDePrueba
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.ScoreResult
import com.valbemex.driver.model.TripRecord
import com.valbemex.driver.stubs.ServidorCuentas
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class RankingScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val historial = HistoryRepository(app)
    private val ahora = System.currentTimeMillis()

    /**
     * Stores an offer at time cuando. netoHora goes in as ScoreResult's third argument, the value
     * the ranking averages. The other ScoreResult values and the coordinates are the same for
     * every offer.
     */
    private fun oferta(cuando: Long, plataforma: Platform, decision: Decision, netoHora: Double) =
        historial.saveOffer(cuando, plataforma, ScoreResult(0.5, decision, netoHora, 20.0, "", 12.0), 19.43, -99.13)

    private fun texto(clave: String) = compose.onNodeWithText(Textos.get(clave))

    /** Picks a period: the chips' row is scrolled into view first (performScrollTo only moves the closest scroller). */
    private fun elegir(clave: String) {
        texto(clave).onParent().performScrollTo()
        texto(clave).performClick()
    }

    @After fun detener() = ServidorCuentas.detener()

    /** From the app's start: the Ranking tab ranks the stored offers, its period chooser and buttons work, and Cuándo / Mapa show the same history. */
    @Test fun rankingDesdeLaAppConPeriodosGanadoresYPestanas() {
        // The session is started and the overlay permission is granted before the activity
        // launches.
        SesionDePrueba.iniciar(app)
        ShadowSettings.setCanDrawOverlays(true)
        oferta(ahora, Platform.DIDI, Decision.VERDE, 300.0)
        oferta(ahora, Platform.DIDI, Decision.AMARILLO, 200.0)
        oferta(ahora, Platform.UBER, Decision.ROJO, 100.0)
        // This offer is 40 × 86,400,000 ms old, so it counts for the "ever" period but falls
        // outside "today".
        oferta(ahora - 40 * 86_400_000L, Platform.UBER, Decision.VERDE, 900.0)
        historial.saveTripRecord(TripRecord(ahora, Platform.DIDI, 95.0, 1.2, 6.0, 4.0, 15.0, 0.8, Decision.VERDE, true, null, null, null))

        ActivityScenario.launch(MainActivity::class.java).use {
            // Desde siempre: UBER (900 + 100) / 2 = 500 por hora le gana a DIDI (250).
            compose.onNodeWithText("1. UBER").assertExists()
            compose.onNodeWithText("2. DIDI").assertExists()
            compose.onNodeWithText(Textos.f("ranking_calidad", 50, 50, 0)).assertExists()
            compose.onNodeWithText(Textos.f("ranking_volumen", 2, 1)).assertExists()
            // Hoy y hace 40 días: dos días y dos meses, cada app gana uno de cada.
            compose.onAllNodesWithText("🏆 DIDI").assertCountEquals(2)
            compose.onAllNodesWithText("🏆 UBER").assertCountEquals(2)

            // Today only: DIDI averages (300 + 200) / 2 = 250 against UBER's single 100, so DIDI
            // moves to first. UBER's 900 offer from 40 days ago drops out, and UBER's trophies go
            // with it.
            elegir("periodo_hoy")
            compose.onNodeWithText("1. DIDI").assertExists()
            compose.onNodeWithText("2. UBER").assertExists()
            compose.onAllNodesWithText("🏆 UBER").assertCountEquals(0)

            // Each button is scrolled into view before the click, and each dialog is closed before
            // the next button is used, so the dialog does not hide the next target.
            texto("ranking_ajustes").performScrollTo().performClick()
            texto("ajustes_titulo").assertExists()
            texto("cancelar").performClick()
            texto("ranking_invita").performScrollTo().performClick()
            texto("ref_titulo").assertExists()
            texto("ref_cerrar").performClick()

            // The "Cuándo" and "Mapa" tabs read the same history, so neither one shows its empty
            // message.
            texto("tab_cuando").performClick()
            texto("cuando_titulo").assertExists()
            texto("cuando_vacio").assertDoesNotExist()
            texto("tab_mapa").performClick()
            texto("mapa_titulo").assertExists()
            texto("mapa_sin_puntos").assertDoesNotExist()
        }
    }

    /** Empty history says so; a stored offer then shows at once, and a period without it says so. */
    @Test fun sinDatosYLuegoPeriodoVacio() {
        // Composes RankingScreen before any offer is stored, so the first state it shows is the
        // empty-history message.
        compose.setContent { RankingScreen(historial, DriverConfigRepository(app)) }
        texto("ranking_sin_datos").assertExists()

        // This offer is saved after composition and 3 days in the past. The next assertion shows
        // that the screen picks up the new offer without being composed again.
        oferta(ahora - 3 * 86_400_000L, Platform.INDRIVE, Decision.ROJO, 80.0)
        compose.onNodeWithText("1. INDRIVE").assertExists()
        // "Today" leaves out the 3-day-old offer, so the period-is-empty message replaces the
        // INDRIVE row.
        elegir("periodo_hoy")
        texto("ranking_sin_periodo").assertExists()
        compose.onNodeWithText("1. INDRIVE").assertDoesNotExist()
    }
}
