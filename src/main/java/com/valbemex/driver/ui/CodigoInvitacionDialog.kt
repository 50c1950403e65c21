/*
 * Shows a code field and an apply button; once the code is accepted, it shows a confirmation and a
 * close button instead. All state lives in remembered holders. These holders are handed to
 * codigoInvitacionInputFilter and codigoInvitacionDialogAplicar rather than kept as plain values.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager

/**
 * Dialog to enter the code of the driver who invited you. [onCanjeado] runs when the user
 * closes it after the code was accepted; [onCerrar] when cancelled.
 */
@Composable
fun CodigoInvitacionDialog(onCerrar: () -> Unit, onCanjeado: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one LicenseManager, built on the application context, for as long as the
    // dialog stays composed.
    val licencia = remember { LicenseManager(ctx.applicationContext) }
    val codigo = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // enviando disables the apply button; error holds the message shown under the field, and
    // nothing is shown while it is empty.
    val enviando = remember { mutableStateOf(false) }
    // Once true, the dialog switches to the confirmation text and offers only the close button.
    val listo = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(Textos.get("ref_meter_titulo")) },
        text = {
            Column {
                if (listo.value) {
                    Text(Textos.get("ref_aplicado_ok"))
                } else {
                    Text(Textos.get("ref_meter_explica"), fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    // Typed text goes through the change handler that codigoInvitacionInputFilter
                    // builds from the codigo holder.
                    OutlinedTextField(
                        value = codigo.value,
                        onValueChange = codigoInvitacionInputFilter(codigo),
                        label = { Text(Textos.get("ref_campo_codigo")) },
                        singleLine = true,
                    )
                    if (error.value.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            if (listo.value) {
                TextButton(onClick = onCanjeado) { Text(Textos.get("ref_cerrar")) }
            } else {
                // Disabled while a request is under way or while the field is blank.
                TextButton(
                    onClick = codigoInvitacionDialogAplicar(scope, codigo, error, enviando, ctx, licencia, listo),
                    enabled = !enviando.value && codigo.value.isNotBlank(),
                ) { Text(Textos.get("ref_aplicar")) }
            }
        },
        dismissButton = {
            if (!listo.value) TextButton(onClick = onCerrar) { Text(Textos.get("ref_cancelar")) }
        },
    )
}
