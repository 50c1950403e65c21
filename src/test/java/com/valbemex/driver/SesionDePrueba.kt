package com.valbemex.driver

import android.content.Context
import com.valbemex.driver.license.LicenseManager
import com.valbemex.driver.license.LicenseManager.ResultadoLogin
import com.valbemex.driver.stubs.ServidorCuentas
import kotlinx.coroutines.runBlocking

/**
 * Signs in through the account stand-in the way LoginScreen does (code sent, read from the
 * stand-in's outbox, verified): the app then holds a session and, on a fresh device, a new trial.
 */
object SesionDePrueba {
    fun iniciar(context: Context, email: String = "conductora@example.com") {
        // The account server is started first because every call below goes to it. Each check
        // fails the test with its own message rather than leaving the app signed out.
        ServidorCuentas.arrancar()
        val licencia = LicenseManager(context)
        runBlocking {
            // The code has to be requested first, so the outbox holds one for this address when it
            // is read.
            check(licencia.enviarCodigo(email) == ResultadoLogin.CodigoEnviado) { "no se envió el código" }
            val codigo = checkNotNull(ServidorCuentas.ultimoCodigo(email)) { "sin código en el buzón" }
            check(licencia.verificarCodigo(email, codigo) == ResultadoLogin.Entrado) { "no se pudo entrar" }
        }
    }
}
