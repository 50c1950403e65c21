/*
 * Shows an in-app update offer. It checks once for a newer version through Actualizador, off the
 * main thread, and shows a dialog only when one is found. Tapping update first checks install
 * permission. Without it, a settings dialog takes the place of the update dialog. With it, the APK
 * is downloaded on IO and the system installer is opened. The flags `descargando`, `error`,
 * `pedirPermiso` and `descartado` steer which dialog shows and whether its buttons are enabled.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.update.Actualizador
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Aviso de actualización in-app: al abrir la app se busca en segundo plano una
 * versión nueva; si hay, se ofrece instalarla. No muestra nada si no hay
 * novedad. Si el sistema no permite instalar de orígenes desconocidos, guía al
 * usuario a activarlo y reintentar.
 */
@Composable
fun AvisoActualizacion() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the search assigns it, and a null value keeps the update dialog hidden.
    var novedad by remember { mutableStateOf<Actualizador.Novedad?>(null) }
    var descargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var pedirPermiso by remember { mutableStateOf(false) }
    // Held with `remember` only, so a dismissal lasts as long as this composable stays in
    // composition.
    var descartado by remember { mutableStateOf(false) }

    // Una vez al iniciar la app: busca una versión nueva.
    LaunchedEffect(Unit) {
        // The lookup runs on `Dispatchers.IO`, and the result is written back in the effect's own
        // coroutine.
        novedad = withContext(Dispatchers.IO) { Actualizador.buscar(ctx) }
    }

    // The permission dialog takes priority and returns early. Either button only clears the flag,
    // which brings the update dialog back so the user can tap update again after changing
    // settings.
    if (pedirPermiso) {
        AlertDialog(
            onDismissRequest = { pedirPermiso = false },
            confirmButton = {
                TextButton(onClick = {
                    pedirPermiso = false
                    Actualizador.pedirPermisoInstalar(ctx)
                }) { Text(Textos.get("upd_ir_ajustes")) }
            },
            dismissButton = { TextButton(onClick = { pedirPermiso = false }) { Text(Textos.get("cancelar")) } },
            title = { Text(Textos.get("upd_titulo")) },
            text = { Text(Textos.get("upd_permiso_cuerpo")) },
        )
        return
    }

    val n = novedad ?: return
    if (descartado) return

    fun instalar() {
        // Re-reads the state at click time instead of using the outer `n`, and does nothing if it
        // is null.
        val n = novedad ?: return
        if (!Actualizador.puedeInstalar(ctx)) {
            pedirPermiso = true
            return
        }
        descargando = true
        // Clears any earlier failure message so that a retry starts with a clean dialog.
        error = false
        scope.launch {
            val apk = withContext(Dispatchers.IO) { Actualizador.descargar(ctx, n) }
            // Cleared before the result is checked, so the buttons come back on for both success
            // and failure.
            descargando = false
            if (apk != null && Actualizador.abrirInstalador(ctx, apk)) {
                descartado = true // instalador abierto: no volver a mostrar el aviso
            } else {
                // A failed download or installer launch keeps the dialog open with the error text,
                // so the update button can retry.
                error = true
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!descargando) descartado = true },
        confirmButton = {
            TextButton(onClick = { instalar() }, enabled = !descargando) {
                Text(Textos.get("upd_actualizar"))
            }
        },
        dismissButton = { TextButton(onClick = { descartado = true }, enabled = !descargando) { Text(Textos.get("upd_ahora_no")) } },
        title = { Text(Textos.get("upd_titulo")) },
        text = {
            Column {
                // Falls back to `versionCode` when `versionName` is blank; for example, a blank
                // name with code 42 shows "42".
                Text(Textos.f("upd_cuerpo", n.versionName.ifBlank { n.versionCode.toString() }))
                if (n.notas.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(n.notas, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (descargando) {
                    Spacer(Modifier.height(14.dp))
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.height(6.dp))
                    Text(Textos.get("upd_descargando"))
                }
                if (error) {
                    Spacer(Modifier.height(12.dp))
                    Text(Textos.get("upd_error"), color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
