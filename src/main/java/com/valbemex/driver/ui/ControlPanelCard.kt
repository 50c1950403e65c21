/*
 * Shows a card for controlling screen capture, with a status pill, one round start/pause/resume
 * button, a hint line and, optionally, three counters. The card takes its state from
 * ScreenCaptureStatus, polls it every half second and keeps copies in Compose state so the card
 * redraws when capture changes elsewhere. Taps either call ScreenCaptureRequester or send a PAUSE
 * or RESUME intent to ScreenCaptureService. ContadorMini draws each counter as a bold number over
 * a small label.
 */
package com.valbemex.driver.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbemex.driver.capture.ScreenCaptureRequester
import com.valbemex.driver.capture.ScreenCaptureService
import com.valbemex.driver.capture.ScreenCaptureStatus
import com.valbemex.driver.data.DiagnosticBuffer
import com.valbemex.driver.i18n.Textos
import kotlinx.coroutines.delay

@Composable
fun ControlPanelCard(mostrarContadores: Boolean = true) {
    val context = LocalContext.current
    // Both flags are seeded once from ScreenCaptureStatus on first composition; after that only
    // the polling loop and the click handler change them.
    val pausada = remember { mutableStateOf(ScreenCaptureStatus.pausada) }
    val activa = remember { mutableStateOf(ScreenCaptureStatus.activa) }

    // Refrescar estado periodicamente.
    LaunchedEffect(Unit) {
        // The loop starts once because the effect key is Unit, and it ends when the card leaves
        // composition, since delay is where cancellation takes effect.
        while (true) {
            pausada.value = ScreenCaptureStatus.pausada
            activa.value = ScreenCaptureStatus.activa
            // A change in ScreenCaptureStatus can take up to 500 ms to appear on screen.
            delay(500)
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Etiqueta de estado
            val estadoLabel = when {
                !activa.value -> Textos.get("panel_listo")
                pausada.value -> "Pausado"
                else -> Textos.get("panel_vigilando")
            }
            val estadoColor = when {
                !activa.value -> MaterialTheme.colorScheme.onSurfaceVariant
                pausada.value -> Color(0xFFF9A825)
                else -> Color(0xFFFD9153)
            }
            val estadoBg = when {
                !activa.value -> MaterialTheme.colorScheme.surface
                pausada.value -> Color(0xFFF9A825).copy(alpha = 0.2f)
                else -> Color(0xFFFD9153).copy(alpha = 0.18f)
            }

            Surface(
                shape = RoundedCornerShape(50),
                color = estadoBg,
            ) {
                Text(
                    text = estadoLabel,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    color = estadoColor,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(20.dp))

            // Boton principal: iniciar / pausar / reanudar
            val btnBg = when {
                !activa.value -> Color(0xFFFD9153)
                pausada.value -> Color(0xFFFD9153)
                else -> MaterialTheme.colorScheme.surface
            }
            val btnContent = when {
                !activa.value -> "▶"
                pausada.value -> "▶"
                else -> "⏹"
            }
            val btnContentColor = when {
                !activa.value -> MaterialTheme.colorScheme.onPrimary
                pausada.value -> MaterialTheme.colorScheme.onPrimary
                else -> Color(0xFFFD9153)
            }

            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(CircleShape)
                    .background(btnBg)
                    .clickable {
                        // The branch order matches the label and icon choices above, so the action
                        // always agrees with what the button shows.
                        if (!activa.value) {
                            // Iniciar captura
                            ScreenCaptureRequester.solicitar()
                        } else if (pausada.value) {
                            // Reanudar
                            context.startService(
                                Intent(context, ScreenCaptureService::class.java).apply {
                                    action = "com.valbemex.driver.capture.RESUME"
                                }
                            )
                            // Clearing the flag locally makes the button switch at once, but the
                            // next poll replaces it with whatever ScreenCaptureStatus reports.
                            pausada.value = false
                        } else {
                            // Pausar
                            context.startService(
                                Intent(context, ScreenCaptureService::class.java).apply {
                                    action = "com.valbemex.driver.capture.PAUSE"
                                }
                            )
                            // Setting the flag locally shows the paused look right away, before
                            // the service has reported anything; the next poll overwrites it.
                            pausada.value = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = btnContent,
                    color = btnContentColor,
                    fontSize = 40.sp,
                )
            }

            Spacer(Modifier.height(16.dp))

            // Same three-way choice as the status pill, here giving the hint for the next tap:
            // start, resume or pause.
            val btnLabel = when {
                !activa.value -> Textos.get("panel_toca_iniciar")
                pausada.value -> Textos.get("panel_toca_reanudar")
                else -> Textos.get("panel_toca_pausar")
            }
            Text(
                text = btnLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Contadores rapidos (solo si mostrarContadores=true)
            if (mostrarContadores) {
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The counts are read and turned into text when the card composes, so they change
                // on screen only when the card recomposes.
                ContadorMini(DiagnosticBuffer.notifObjetivoCount.toString(), "Notif.")
                ContadorMini(DiagnosticBuffer.framesProcesadosCount.toString(), "Frames")
                ContadorMini(DiagnosticBuffer.veredictosCount.toString(), Textos.get("panel_semaforos"))
            }
            } // fin if mostrarContadores
        }
    }
}

@Composable
fun ContadorMini(numero: String, etiqueta: String) {
    // The number and label are stacked and centered so the three counters line up in the evenly
    // spaced row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(numero, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(etiqueta, style = MaterialTheme.typography.bodySmall)
    }
}
