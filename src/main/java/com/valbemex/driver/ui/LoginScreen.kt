/*
 * Runs a two-step e-mail sign-in: the address is checked on the device, a code is requested, and
 * the code typed back is verified. enviado chooses which step is drawn. Each step launches its
 * request in the composition's coroutine scope and holds ocupado true while it runs, which
 * disables the buttons. The result then becomes a localized error message, the code step, or the
 * onLoginOk callback.
 */
package com.valbemex.driver.ui

import android.util.Patterns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager
import com.valbemex.driver.license.LicenseManager.ResultadoLogin
import com.valbemex.driver.license.SupabaseConfig
import kotlinx.coroutines.launch

/**
 * Sign-in with a code sent by e-mail: the address, then the code; [onLoginOk] once the
 * session is stored.
 */
@Composable
fun LoginScreen(licencia: LicenseManager, onLoginOk: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the address stored by the licence manager, if any, so a returning user need not
    // type it again.
    var email by remember { mutableStateOf(licencia.email ?: "") }
    var codigo by remember { mutableStateOf("") }
    // True once the code was sent: the screen then asks for the code.
    var enviado by remember { mutableStateOf(false) }
    var ocupado by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Validation happens before any request: a missing server configuration is reported first,
    // then a malformed address, and only an empty error lets the request go out.
    fun enviar() {
        error = when {
            !SupabaseConfig.configurado -> Textos.get("login_error_no_configurado")
            // The address is trimmed for the check, so surrounding spaces do not fail it.
            !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> Textos.get("login_error_email")
            else -> ""
        }
        if (error.isNotEmpty()) return
        // Set before launching, so a second tap cannot start another request while this one runs.
        ocupado = true
        scope.launch {
            when (licencia.enviarCodigo(email)) {
                // A fresh code was sent, so any code typed for an earlier send is cleared.
                ResultadoLogin.CodigoEnviado -> { enviado = true; codigo = "" }
                ResultadoLogin.SinRed -> error = Textos.get("login_error_red")
                // El servidor rechazó la dirección.
                else -> error = Textos.get("login_error_email")
            }
            // Reset after every outcome, so the buttons come back on success and on failure alike.
            ocupado = false
        }
    }

    fun verificar() {
        // Clears the old message so only this attempt's result is shown.
        error = ""
        ocupado = true
        scope.launch {
            // Any result other than these two shows the code error.
            when (licencia.verificarCodigo(email, codigo)) {
                ResultadoLogin.Entrado -> onLoginOk()
                ResultadoLogin.SinRed -> error = Textos.get("login_error_red")
                else -> error = Textos.get("login_error_codigo")
            }
            ocupado = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Text(Textos.get("login_titulo"), fontSize = 25.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(Textos.get("login_sub"), fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))

        // enviado picks the step; the email and codigo states survive the switch in either
        // direction.
        if (!enviado) {
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                label = { Text(Textos.get("login_email")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            Button(onClick = ::enviar, enabled = !ocupado, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                Text(Textos.get("login_enviar"), fontWeight = FontWeight.Bold)
            }
        } else {
            // Shows the trimmed address the code went to.
            Text(Textos.f("login_revisa_correo", email.trim()), fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = codigo, onValueChange = { codigo = it },
                label = { Text(Textos.get("login_codigo")) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // Enabled only when a code has been typed and no request is running.
            Button(onClick = ::verificar, enabled = !ocupado && codigo.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(50.dp)) {
                Text(Textos.get("login_verificar"), fontWeight = FontWeight.Bold)
            }
            // Resend reuses enviar, so the address is validated again and a successful send clears
            // the code field.
            TextButton(onClick = ::enviar, enabled = !ocupado) { Text(Textos.get("login_reenviar")) }
            // Returns to the address step; clearing error keeps a code-step message from showing
            // under the address field.
            TextButton(onClick = { enviado = false; error = "" }, enabled = !ocupado) {
                Text(Textos.get("login_cambiar_correo"))
            }
        }
        // The error line sits below both steps, so it shows for whichever step set it.
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}
