/*
 * Draws the subscription screen. Two plan cards set the chosen pass. Once a pass is chosen,
 * payment-method buttons appear, and each one asks the LicenseManager for a checkout URL and opens
 * it with an ACTION_VIEW intent. All screen state is held in remembered Compose variables: the
 * chosen pass, in-flight flags for checkout and license check, the not-found notice, the
 * invitation dialog and the last checkout error. The "already paid" button runs comprobarLicencia
 * in a coroutine and hands it onActualizado plus setters, so it can end the spinner and raise the
 * notice itself. PlanCard and MetodoBoton hold no state; they only take text, selection or enabled
 * state, and a click callback.
 */
package com.valbemex.driver.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager
import com.valbemex.driver.license.Planes
import com.valbemex.driver.parsing.TripAlertParser
import kotlinx.coroutines.launch

/**
 * Pantalla de suscripción; con [esBloqueado] muestra el título de licencia vencida.
 *
 * Bajo los métodos de pago se muestra el aviso de próximamente, o el error
 * del último intento de abrir el pago.
 */
@Composable
fun PaywallScreen(
    licencia: LicenseManager,
    esBloqueado: Boolean,
    onActualizado: () -> Unit,
    onCerrarSesion: () -> Unit,
) {
    // Needed to start the browser activity from inside abrirCheckout's coroutine.
    val context = LocalContext.current
    // Coroutines launched here belong to the composition, so they are cancelled if the screen
    // leaves it.
    val scope = rememberCoroutineScope()

    // Null means no plan is picked yet. The payment section stays hidden, and abrirCheckout
    // returns without doing anything.
    var paseElegido by remember { mutableStateOf<Planes.Pase?>(null) }
    // While true, the "already paid" button is disabled and shows a spinner in place of its label.
    var comprobando by remember { mutableStateOf(false) }
    // Cleared whenever a plan card is tapped or a new license check starts, so a stale notice
    // never lingers.
    var avisoNoEncontrado by remember { mutableStateOf(false) }
    // While true, all payment buttons are disabled, so only one checkout request runs at a time.
    // It is reset after every result branch.
    var abriendo by remember { mutableStateOf(false) }
    // Mensaje de error del último checkout; si hay, reemplaza al aviso de próximamente.
    var errorCheckout by remember { mutableStateOf<String?>(null) }
    // Controls the invitation-code dialog drawn after the Column.
    var pidiendoCodigo by remember { mutableStateOf(false) }
    // OXXO solo se ofrece en la región MX.
    val esMX = remember { TripAlertParser.region.codigo.equals("MX", ignoreCase = true) }

    /**
     * Pide al servidor la URL de pago del pase elegido con ese método y la abre
     * en el navegador.
     */
    fun abrirCheckout(metodo: Planes.Metodo) {
        // Guard for the case where no pass is selected. Normally unreachable, because the buttons
        // only exist once paseElegido is set.
        val pase = paseElegido ?: return
        abriendo = true
        // Clearing the old error brings back the coming-soon notice while the new request runs.
        errorCheckout = null
        scope.launch {
            // Each result maps to one outcome: a URL to open, or a localized error key for no
            // network or a generic failure.
            when (val r = licencia.crearCheckout(pase.id, metodo.clave)) {
                is LicenseManager.ResultadoCompra.AbrirUrl -> {
                    try {
                        // startActivity throws when no app can handle the URL. The catch turns
                        // that into the browser error message instead of a crash.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url)))
                    } catch (e: Exception) {
                        errorCheckout = Textos.get("pay_error_navegador")
                    }
                }
                LicenseManager.ResultadoCompra.SinRed -> errorCheckout = Textos.get("pay_error_red")
                is LicenseManager.ResultadoCompra.Error -> errorCheckout = Textos.get("pay_error_generico")
            }
            abriendo = false
        }
    }

    // The content scrolls vertically, so the optional OXXO note and notices still fit on short
    // screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))
        // The title key switches between the expired-license and buy variants according to
        // esBloqueado.
        Text(
            Textos.get(if (esBloqueado) "pay_titulo_vencido" else "pay_titulo_comprar"),
            fontSize = 25.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            Textos.get("pay_sub"),
            fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(24.dp))

        // Planes mensual y anual.
        PlanCard(
            titulo = Textos.get("pay_plan_mensual"),
            precio = Planes.MENSUAL.precioTexto,
            detalle = Textos.get("pay_plan_mensual_dias"),
            insignia = null,
            seleccionado = paseElegido?.id == Planes.MENSUAL.id,
            onClick = { paseElegido = Planes.MENSUAL; avisoNoEncontrado = false },
        )
        Spacer(Modifier.height(14.dp))
        // Only the annual card gets a badge, whose text is formatted from a key with a fixed
        // amount argument. The monthly card passes null, so PlanCard skips the badge. Selection
        // compares pass ids, so exactly one card is highlighted.
        PlanCard(
            titulo = Textos.get("pay_plan_anual"),
            precio = Planes.ANUAL.precioTexto,
            detalle = Textos.get("pay_plan_anual_dias"),
            insignia = Textos.f("pay_ahorro", "$33 MXN"),
            seleccionado = paseElegido?.id == Planes.ANUAL.id,
            onClick = { paseElegido = Planes.ANUAL; avisoNoEncontrado = false },
        )

        // The method heading, buttons and status text render only after a plan is chosen.
        if (paseElegido != null) {
            Spacer(Modifier.height(24.dp))
            Text(
                Textos.get("pay_elige_metodo"),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(12.dp))

            // Cada botón pide el checkout con su método de pago.
            MetodoBoton(
                texto = Textos.get("pay_metodo_stripe"),
                enabled = !abriendo,
                onClick = { abrirCheckout(Planes.Metodo.STRIPE) },
            )
            Spacer(Modifier.height(10.dp))
            // OXXO's button, its note and the extra spacing appear only when the region code is MX
            // (case-insensitive). The Stripe and PayPal buttons always show.
            if (esMX) {
                MetodoBoton(
                    texto = Textos.get("pay_metodo_oxxo"),
                    enabled = !abriendo,
                    onClick = { abrirCheckout(Planes.Metodo.OXXO) },
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    Textos.get("pay_oxxo_nota"),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
            }
            MetodoBoton(
                texto = Textos.get("pay_metodo_paypal"),
                enabled = !abriendo,
                onClick = { abrirCheckout(Planes.Metodo.PAYPAL) },
            )

            Spacer(Modifier.height(14.dp))
            // A single-branch when, equivalent to an if. The spinner sits above the status text
            // while a checkout request is pending.
            when {
                abriendo -> {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.height(10.dp))
                }
            }
            // Shows the last checkout error in the error color if there is one; otherwise shows
            // the coming-soon notice in the muted color.
            Text(
                text = errorCheckout ?: Textos.get("pay_proximamente"),
                fontSize = 13.sp,
                color = if (errorCheckout != null)
                    MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(28.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        Spacer(Modifier.height(16.dp))

        // The flags are set before launching, so the button disables and hides the notice right
        // away. The lambdas passed to comprobarLicencia are its only way to clear the spinner or
        // show the notice.
        OutlinedButton(
            onClick = {
                comprobando = true; avisoNoEncontrado = false
                scope.launch {
                    comprobarLicencia(licencia, onActualizado, { comprobando = it }, { avisoNoEncontrado = it })
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !comprobando,
        ) {
            // The spinner replaces the button label while comprobando is true.
            if (comprobando) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(Textos.get("pay_ya_pague"), fontWeight = FontWeight.Bold)
            }
        }
        if (avisoNoEncontrado) {
            Spacer(Modifier.height(10.dp))
            // MX uses a separate not-found message key from other regions.
            Text(
                Textos.get(if (esMX) "pay_no_encontrado_oxxo" else "pay_no_encontrado"),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(10.dp))
        // Opens the invitation-code dialog. It is drawn outside the Column, so it overlays the
        // screen.
        TextButton(onClick = { pidiendoCodigo = true }) {
            Text(Textos.get("ref_tengo_codigo"))
        }

        Spacer(Modifier.height(4.dp))
        // Logging out is delegated straight to the caller's callback.
        TextButton(onClick = onCerrarSesion) {
            Text(Textos.get("pay_salir"))
        }
        Spacer(Modifier.height(20.dp))
    }

    // Both closing and redeeming only hide the dialog. This screen does not call onActualizado on
    // a redemption.
    if (pidiendoCodigo) {
        CodigoInvitacionDialog(
            onCerrar = { pidiendoCodigo = false },
            onCanjeado = { pidiendoCodigo = false },
        )
    }
}

/**
 * A selectable plan row. When selected, the border is 2dp in the primary color; otherwise it is
 * 1dp in surfaceVariant. The weighted Column takes the remaining width, which pushes the price to
 * the right edge.
 */
@Composable
private fun PlanCard(
    titulo: String, precio: String, detalle: String,
    insignia: String?, seleccionado: Boolean, onClick: () -> Unit,
) {
    val colorBorde = if (seleccionado) MaterialTheme.colorScheme.primary
                     else MaterialTheme.colorScheme.surfaceVariant
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (seleccionado) 2.dp else 1.dp, colorBorde),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface)
                    // The badge is a small primary-colored chip after the title and appears only
                    // for a non-null insignia.
                    if (insignia != null) {
                        Spacer(Modifier.width(8.dp))
                        Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.primary) {
                            Text(insignia, fontSize = 10.sp, fontWeight = FontWeight.Black,
                                color = MaterialTheme.colorScheme.onPrimary,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(detalle, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(precio, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * A full-width 52dp payment button. Every caller passes enabled, so the default of true is never
 * used here.
 */
@Composable
private fun MetodoBoton(texto: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
