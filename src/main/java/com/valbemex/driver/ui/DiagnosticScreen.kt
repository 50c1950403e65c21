/*
 * Shows a diagnostics screen that reports whether the app has notification-listener access and
 * permission to draw over other apps, shows the session-log state, and lets the user share the log
 * file. Two polling loops refresh Compose state: one every 500 ms for the log's recording flag and
 * file, one every second for notification access. Buttons open an explanatory dialog whose confirm
 * action sends the user to the matching system settings page. Sharing goes through
 * compartirBitacora, which turns the first file from SessionLogger.archivosGuardados into a
 * FileProvider URI and sends it through the system chooser.
 */
package com.valbemex.driver.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.valbemex.driver.APP_VERSION
import com.valbemex.driver.data.SessionLogger
import com.valbemex.driver.i18n.Textos

/*
 * Pantalla de diagnóstico:
 *   - Estado del acceso a notificaciones (con botón para abrir los ajustes)
 *   - Estado del permiso de overlay
 *   - Estado de bitácora (info compacta, último archivo)
 */

private fun compartirBitacora(context: Context) {
    try {
        // The summary is written first, so the lookup of the file below runs only after
        // escribirResumen has returned.
        SessionLogger.escribirResumen("al compartir")
        // Si no hay archivo previo, no hay nada que compartir
        val archivo = SessionLogger.archivosGuardados(context).firstOrNull() ?: return
        // The authority must match a FileProvider declared for packageName plus ".fileprovider"; a
        // file outside that provider's configured paths makes getUriForFile throw, which lands in
        // the catch below as a toast.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Bitácora Valbemex — ${archivo.name}")
            // Without the read-grant flag, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        context.startActivity(Intent.createChooser(intent, Textos.get("diag_mandar")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    } catch (e: Exception) {
        // A null exception message becomes an empty string, so the formatted text still gets a
        // value for its argument.
        Toast.makeText(context, Textos.f("diag_compartir_error", e.message ?: ""), Toast.LENGTH_LONG).show()
    }
}

// Revisa si el paquete de la app figura entre los listeners de notificaciones habilitados
private fun isNotificationAccessEnabled(context: Context): Boolean {
    // The secure setting holds the enabled listeners as one colon-separated string; a null result
    // is read as no access.
    val habilitados = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        ?: return false
    // Each entry is tested with contains rather than equality, so
    // "com.other/.A:com.valbemex.driver/.B" gives true from its second entry.
    return habilitados.split(":").any { it.contains(context.packageName) }
}

@Composable
fun DiagnosticScreen() {
    val context = LocalContext.current
    // Holds the file's name and its size in bytes, or null when archivosGuardados returns no
    // files.
    var infoArchivo by remember { mutableStateOf<Pair<String, Long>?>(null) }
    var grabando by remember { mutableStateOf(false) }

    // Keyed on Unit, the loop starts once per entry into composition and ends only when the
    // coroutine is cancelled on leaving it, at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            grabando = SessionLogger.activo
            val archivo = SessionLogger.archivosGuardados(context).firstOrNull()
            // Assigning an equal Pair does not change the state, so an unchanged file causes no
            // recomposition.
            infoArchivo = if (archivo != null) archivo.name to archivo.length() else null
            kotlinx.coroutines.delay(500)
        }
    }

    Column(
        modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ─── Versión de la app ──────────────────────────────────────────────────────────────
        Text(Textos.get("diag_titulo"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            Textos.f("diag_version", APP_VERSION),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary
        )

        // ─── Estado de acceso a notificaciones ──────────────────────────────────────────────
        var notifAccessOn by remember { mutableStateOf(isNotificationAccessEnabled(context)) }
        LaunchedEffect(Unit) {
            while (true) {
                notifAccessOn = isNotificationAccessEnabled(context)
                kotlinx.coroutines.delay(1000)
            }
        }
        // The card's tint is chosen from notifAccessOn, so it changes within about a second of the
        // user toggling access in settings.
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (notifAccessOn)
                    Color(0xFF2E7D32).copy(alpha = 0.15f)
                else
                    Color(0xFFC62828).copy(alpha = 0.15f)
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (notifAccessOn) {
                    Text("✅ ${Textos.get("diag_notif_ok")}", fontWeight = FontWeight.Bold)
                    Text(Textos.get("diag_notif_ok_sub"), style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("❌ ${Textos.get("diag_notif_no")}", fontWeight = FontWeight.Bold)
                    Text(Textos.get("diag_notif_no_sub"), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                // OK primero → modal → OK abre ajustes automáticamente
                var mostrarExplicacionNotif by remember { mutableStateOf(false) }
                if (mostrarExplicacionNotif) {
                    AlertDialog(
                        onDismissRequest = { mostrarExplicacionNotif = false },
                        confirmButton = {
                            TextButton(onClick = {
                                mostrarExplicacionNotif = false
                                try {
                                    // If the listener-settings screen cannot be started, the
                                    // general settings screen is tried instead; a second failure
                                    // is ignored without feedback.
                                    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                                } catch (e: Exception) {
                                    try { context.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {}
                                }
                            }) { Text("OK") }
                        },
                        dismissButton = {
                            TextButton(onClick = { mostrarExplicacionNotif = false }) { Text("OK") }
                        },
                        title = { Text("Acceso a notificaciones") },
                        text = { Text("Activa el acceso a notificaciones para esta app en los ajustes del sistema.") }
                    )
                }
                // This button is shown whether or not access is already granted, unlike the
                // overlay button, which appears only when the permission is missing.
                Button(onClick = { mostrarExplicacionNotif = true }, modifier = Modifier.fillMaxWidth()) { Text("OK") }
            }
        }

        // ─── Permiso de overlay ─────────────────────────────────────────────────────────────
        var mostrarExplicacionOverlayDiag by remember { mutableStateOf(false) }
        // Read directly on each recomposition with no polling loop, so a change made in settings
        // shows only after something else recomposes this screen.
        val puedeOverlay = Settings.canDrawOverlays(context)
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (puedeOverlay)
                    Color(0xFF2E7D32).copy(alpha = 0.15f)
                else
                    Color(0xFFF9A825).copy(alpha = 0.20f)
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (puedeOverlay) {
                    Text("✅ ${Textos.get("diag_overlay_ok")}", fontWeight = FontWeight.Bold)
                    Text(Textos.get("diag_overlay_ok_sub"), style = MaterialTheme.typography.bodySmall)
                } else {
                    Text("⚠️ ${Textos.get("diag_overlay_no")}", fontWeight = FontWeight.Bold)
                    Text(Textos.get("diag_overlay_no_sub"), style = MaterialTheme.typography.bodySmall)
                    Button(onClick = { mostrarExplicacionOverlayDiag = true }, modifier = Modifier.fillMaxWidth()) { Text("OK") }
                }
            }
        }
        // The dialog sits outside the card, so it is composed regardless of which card branch is
        // shown.
        if (mostrarExplicacionOverlayDiag) {
            AlertDialog(
                onDismissRequest = { mostrarExplicacionOverlayDiag = false },
                confirmButton = {
                    TextButton(onClick = {
                        mostrarExplicacionOverlayDiag = false
                        try {
                            // The "package:" URI opens the overlay setting for this app alone
                            // rather than the list of all apps; a failure to start it is
                            // swallowed.
                            context.startActivity(
                                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                            )
                        } catch (e: Exception) { /* sin handler: degradado silencioso */ }
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { mostrarExplicacionOverlayDiag = false }) { Text("OK") }
                },
                title = { Text("Mostrar sobre otras apps") },
                text = { Text("Permite que esta app se muestre sobre otras apps en los ajustes del sistema.") }
            )
        }

        Divider()

        // ─── Cómo funciona ─────────────────────────────────────────────────────────────────
        Text(Textos.get("diag_como_funciona"), fontWeight = FontWeight.Bold)
        Text(Textos.get("diag_como_funciona_sub"),
            style = MaterialTheme.typography.bodySmall)

        Divider()

        // ─── Bitácora ──────────────────────────────────────────────────────────────────────
        Text(Textos.get("diag_bitacora"), fontWeight = FontWeight.Bold)
        // grabando mirrors SessionLogger.activo as sampled by the 500 ms loop, so this line can
        // lag the logger by up to half a second.
        Text(
            if (grabando) Textos.get("diag_bitacora_on") else Textos.get("diag_bitacora_off"),
            style = MaterialTheme.typography.bodySmall
        )
        // Size is shown in whole kilobytes by integer division, so 1500 bytes shows as 1 and 900
        // bytes as 0.
        infoArchivo?.let { (nombre, tamBytes) ->
            Text(Textos.f("diag_bitacora_archivo", nombre, tamBytes / 1024),
                style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Enabled from the polled infoArchivo, which may be up to 500 ms stale;
            // compartirBitacora repeats the file lookup and returns without action if no file
            // remains.
            Button(
                onClick = { compartirBitacora(context) },
                enabled = infoArchivo != null
            ) { Text(Textos.get("diag_mandar")) }
        }
    }
}
