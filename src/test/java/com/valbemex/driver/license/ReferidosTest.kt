/*
 * Opens Ranking's invite dialog while the account server is down, checks the network error, then
 * retries with the server back up. The codes and day counts shown must match a second summary
 * fetched directly, and the share button must send a chooser whose inner intent carries the
 * formatted message.
 */
package com.valbemex.driver.license

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.MainActivity
import com.valbemex.driver.SesionDePrueba
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.stubs.ServidorCuentas
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Ranking's "🎁 Invita": the referral summary, its retry and the share intent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReferidosTest {
    // a dispatcher of the test's own, so the dialog's coroutine resumes on the main thread as on a phone
    @get:Rule val ui = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The application is used for sign-in, for the direct summary fetch and for reading recorded
     * activity starts.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var escena: ActivityScenario<MainActivity>? = null

    @After fun cerrar() { escena?.close() }

    /**
     * Opened only after sign-in, so the app starts past the login screen.
     */
    private fun abrirApp() { escena = ActivityScenario.launch(MainActivity::class.java) }
    private fun t(clave: String) = Textos.get(clave)
    private fun correo(quien: String) = "$quien${System.nanoTime()}@example.com"
    /**
     * Succeeds as soon as at least one node shows the text.
     */
    private fun hay(texto: String) = ui.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(texto: String) = ui.waitUntil(10_000) { hay(texto) }

    /** The next activity started with [accion] (the notification-permission request comes first). */
    private fun iniciada(accion: String): Intent {
        var i: Intent? = null
        // Each poll takes one recorded start, so starts with other actions are consumed and
        // dropped until a match appears.
        ui.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.also { i = it }?.action == accion }
        return i!!
    }

    @Test fun invitaMuestraElResumenTrasReintentarYComparteElCodigo() {
        SesionDePrueba.iniciar(app, correo("ref"))
        // Overlay permission is granted before launch, so Ranking opens with no overlay request in
        // the way.
        ShadowSettings.setCanDrawOverlays(true)
        abrirApp()
        // The server is stopped before Invita is tapped, so the dialog's first load fails. The
        // finally block restarts it even if the wait fails.
        ServidorCuentas.detener()
        try {
            ui.onNodeWithText(t("ranking_invita")).performClick()
            esperar(t("ref_error_red"))
        } finally { ServidorCuentas.arrancar() }
        ui.onNodeWithText(t("ref_reintentar")).performClick()
        esperar(t("ref_compartir"))
        // A second request must return the same code and day counts that the dialog loaded.
        val r = (runBlocking { LicenseManager(app).resumenReferidos() } as LicenseManager.ResultadoResumen.Ok).resumen
        ui.onNodeWithText(r.codigo).assertExists()
        ui.onNodeWithText(Textos.f("ref_explica", r.diasInvitador, r.diasInvitado)).assertExists()
        ui.onNodeWithText(t("ref_compartir")).performClick()
        // The chooser wraps the actual send intent in EXTRA_INTENT. Its text must be the share
        // message built from the code and the invitee's days.
        val envio = iniciada(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Textos.f("ref_mensaje_compartir", r.codigo, r.diasInvitado), envio.getStringExtra(Intent.EXTRA_TEXT))
    }
}
