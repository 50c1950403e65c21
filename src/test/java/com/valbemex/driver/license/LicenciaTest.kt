package com.valbemex.driver.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.SesionDePrueba
import com.valbemex.driver.license.LicenseManager.Estado
import com.valbemex.driver.stubs.ServidorCuentas
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Licence states and token renewal against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
class LicenciaTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * hoy is fixed when the test class is built; every date below is counted from it.
     */
    private val hoy = LocalDate.now().toEpochDay()

    private fun correo(quien: String) = "$quien${System.nanoTime()}@example.com"

    @Test fun pruebaGraciaSinRedBloqueoYPase() {
        SesionDePrueba.iniciar(app, correo("reglas"))
        val lic = LicenseManager(app)
        val store = LicenseStore(app)
        // A fresh sign-in on a fresh device starts a 14-day trial.
        assertEquals(Estado.Prueba(14), lic.estado())
        // Trial over two days ago, last synced yesterday: grace while the server can't be reached.
        store.trialStartedEpochDay = hoy - 16
        store.lastSyncEpochDay = hoy - 1
        ServidorCuentas.detener()
        // sincronizar returns false when the server is unreachable. finally restarts it even if
        // the check fails.
        try { assertFalse(runBlocking { lic.sincronizar() }) } finally { ServidorCuentas.arrancar() }
        assertEquals(Estado.Gracia(4), lic.estado())
        // The server answers (no entitlement): blocked at once.
        assertTrue(runBlocking { lic.sincronizar() })
        assertEquals(Estado.Bloqueado, lic.estado())
        // Signing out and in again does not restart this device's trial.
        lic.cerrarSesion()
        SesionDePrueba.iniciar(app, correo("otra"))
        assertEquals(Estado.Bloqueado, lic.estado())
        // The only date ahead of today is ten days out, and the state reads Activo(10).
        store.guardarLicencia(hoy - 30, hoy + 10, hoy)
        assertEquals(Estado.Activo(10), lic.estado())
    }

    @Test fun renuevaElTokenVencidoYSinRenovacionLaSesionTermina() {
        SesionDePrueba.iniciar(app, correo("token"))
        val lic = LicenseManager(app)
        val store = LicenseStore(app)
        // The refresh token is kept before the renewal inside crearCheckout spends it.
        val refrescoUsado = store.refreshToken!!
        ServidorCuentas.caducarTokens()
        // With an expired access token, checkout still succeeds by renewing the session first.
        val compra = runBlocking { lic.crearCheckout(Planes.MENSUAL.id, Planes.Metodo.OXXO.clave) }
        assertTrue(compra is LicenseManager.ResultadoCompra.AbrirUrl)
        // Expired again, and the refresh token on hand was already spent: the session is over.
        ServidorCuentas.caducarTokens()
        // The spent refresh token is put back, so the next renewal fails and the call returns
        // "sesión vencida".
        store.guardarSesion(store.accessToken!!, refrescoUsado, store.userId!!, store.email)
        assertEquals(LicenseManager.ResultadoResumen.Error("sesión vencida"), runBlocking { lic.resumenReferidos() })
    }
}
