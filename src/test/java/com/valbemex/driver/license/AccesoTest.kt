/*
 * Drives sign-in, the paywall and invitation codes through MainActivity's Compose UI against a
 * local account server that is started before every test. Helpers find, tap and wait for texts by
 * their Textos key. abrirVencida signs in and moves the trial start back 30 days before launch, so
 * the app opens on the paywall. Tests that stop the server or clear the configured URL restore
 * both in a finally block, because later tests need them.
 */
package com.valbemex.driver.license

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.MainActivity
import com.valbemex.driver.SesionDePrueba
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.parsing.TripAlertParser
import com.valbemex.driver.stubs.ServidorCuentas
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, paywall and invitation code, each from the start of the app. */
@RunWith(RobolectricTestRunner::class)
class AccesoTest {
    /**
     * Empty rule: ActivityScenario opens the activity, and the rule queries its Compose tree.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private var escena: ActivityScenario<MainActivity>? = null

    @Before fun servidor() = ServidorCuentas.arrancar()
    @After fun cerrar() { escena?.close() }

    private fun abrirApp() { escena = ActivityScenario.launch(MainActivity::class.java) }

    private fun t(clave: String) = Textos.get(clave)
    /**
     * nanoTime keeps each email unique, so accounts made by different tests never clash on the
     * server.
     */
    private fun correo(quien: String) = "$quien${System.nanoTime()}@example.com"
    private fun hay(texto: String) = ui.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(texto: String) = ui.waitUntil(10_000) { hay(texto) }
    /**
     * Scrolls first, because the target may sit below the fold on the paywall.
     */
    private fun tocar(texto: String) = ui.onNodeWithText(texto).performScrollTo().performClick()
    /**
     * Expects exactly one text field on screen; onNode fails if there are more.
     */
    private fun campo() = ui.onNode(hasSetTextAction())

    /** The next activity started with [accion] (the notification-permission request comes first). */
    private fun iniciada(accion: String): Intent {
        var i: Intent? = null
        // Each poll takes one recorded start, so starts with other actions are consumed and
        // dropped until a match appears.
        ui.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.also { i = it }?.action == accion }
        return i!!
    }

    /** Signs in with a trial that ended a month ago (this run's own setup), then starts the app. */
    private fun abrirVencida() {
        SesionDePrueba.iniciar(app, correo("vencida"))
        // The trial start is moved back 30 days, so the trial has ended.
        LicenseStore(app).trialStartedEpochDay = LocalDate.now().toEpochDay() - 30
        abrirApp()
        esperar(t("pay_titulo_vencido"))
    }

    @Test fun entraConElCodigoDelCorreoYEmpiezaLaPrueba() {
        abrirApp()
        // An empty field must produce the email error before any code is sent.
        tocar(t("login_enviar"))
        esperar(t("login_error_email"))
        val email = correo("entra")
        campo().performTextInput(email)
        tocar(t("login_enviar"))
        esperar(Textos.f("login_revisa_correo", email))
        val codigo = ServidorCuentas.ultimoCodigo(email)!!
        // Enters a code that is one higher and wraps within six digits, so it can never be right.
        // For example, 999999 becomes 000000.
        campo().performTextInput(((codigo.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        tocar(t("login_verificar"))
        esperar(t("login_error_codigo"))
        campo().performTextReplacement(codigo)
        tocar(t("login_verificar"))
        // A correct code opens a trial with 14 days left.
        esperar(Textos.f("lic_banner_prueba", 14))
    }

    @Test fun sinServidorOSinAjustesNoSeEnviaElCodigo() {
        abrirApp()
        campo().performTextInput(correo("sinred"))
        ServidorCuentas.detener()
        try {
            tocar(t("login_enviar"))
            esperar(t("login_error_red"))
            // An empty URL must lead to the "not configured" error instead of a network attempt.
            SupabaseConfig.SUPABASE_URL = ""
            tocar(t("login_enviar"))
            esperar(t("login_error_no_configurado"))
        } finally {
            ServidorCuentas.arrancar()
            // Reloads the URL from the app's configuration, so later tests reach the server again.
            SupabaseConfig.cargar(app)
        }
    }

    @Test fun pruebaVencidaEligePaseYMetodoYAbreElPago() {
        abrirVencida()
        tocar(t("pay_plan_anual"))
        tocar(t("pay_metodo_paypal"))
        // Choosing the yearly plan and the PayPal method must open a view intent on the server's
        // payment path.
        assertTrue(iniciada(Intent.ACTION_VIEW).dataString!!.startsWith("http://127.0.0.1:54321/pago/"))
    }

    @Test fun graciaLocalPasaAlCobroCuandoElServidorResponde() {
        SesionDePrueba.iniciar(app, correo("gracia"))
        // Trial over two days ago and not synced today: locally still grace, until the app's sync.
        LicenseStore(app).apply { trialStartedEpochDay = LocalDate.now().toEpochDay() - 16; lastSyncEpochDay -= 1 }
        abrirApp()
        esperar(t("pay_titulo_vencido"))
    }

    @Test fun yaPagueSinPagoNoLoEncuentra() {
        abrirVencida()
        tocar(t("pay_ya_pague"))
        // The expected not-found message depends on the region code, with its own text for MX.
        esperar(t(if (TripAlertParser.region.codigo == "MX") "pay_no_encontrado_oxxo" else "pay_no_encontrado"))
        // The paywall stays on screen after the failed lookup.
        assertTrue(hay(t("pay_titulo_vencido")))
    }

    @Test fun cerrarSesionVuelveAlInicio() {
        abrirVencida()
        tocar(t("pay_salir"))
        esperar(t("login_titulo"))
    }

    @Test fun codigoDeInvitacionDesconocidoYLuegoElBueno() {
        SesionDePrueba.iniciar(app, correo("invitadora"))
        // Asks the server for the inviting account's summary to learn its code.
        val resumen = runBlocking { LicenseManager(app).resumenReferidos() }
        val codigo = (resumen as LicenseManager.ResultadoResumen.Ok).resumen.codigo
        // A new ANDROID_ID makes the second account look like it is on another device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aparato${System.nanoTime()}")
        abrirVencida()
        tocar(t("ref_tengo_codigo"))
        campo().performTextInput("ZZZZ0000") // codes never hold a 0
        // Taps without scrolling, unlike tocar.
        ui.onNodeWithText(t("ref_aplicar")).performClick()
        esperar(t("ref_error_codigo_invalido"))
        campo().performTextReplacement(codigo)
        ui.onNodeWithText(t("ref_aplicar")).performClick()
        // The inviter's real code is accepted where the unknown one failed.
        esperar(t("ref_aplicado_ok"))
    }
}
