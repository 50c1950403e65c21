package com.valbemex.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager

/**
 * Referral summary: the user's code, invited / paid / days earned, share, enter someone
 * else's code. Loads on opening; after an error offers a retry.
 */
@Composable
fun ReferidosDialog(licencia: LicenseManager, onCerrar: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cargando = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val resumen = remember { mutableStateOf<LicenseManager.ResumenReferidos?>(null) }
    val pidiendoCodigo = remember { mutableStateOf(false) }
    val cargar = remember { referidosDialogCargar(scope, cargando, error, licencia, resumen) }
    LaunchedEffect(Unit) { cargar() }

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text(Textos.get("ref_titulo")) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                val r = resumen.value
                when {
                    r != null -> {
                        Text(Textos.f("ref_explica", r.diasInvitador, r.diasInvitado), fontSize = 14.sp)
                        ReferidosCodigoContent(r)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            Cifra(r.invitados, Textos.get("ref_invitados"))
                            Cifra(r.premiados, Textos.get("ref_pagaron"))
                            Cifra(r.diasGanados, Textos.get("ref_dias_ganados"))
                        }
                        if (r.pendientes > 0) {
                            Spacer(Modifier.height(8.dp))
                            Text(Textos.f("ref_pendientes", r.pendientes), fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = ReferidosCompartirAction(ctx, r)) { Text(Textos.get("ref_compartir")) }
                        TextButton(onClick = ReferidosPedirCodigoAction(pidiendoCodigo)) {
                            Text(Textos.get("ref_tengo_codigo"))
                        }
                    }
                    cargando.value -> CircularProgressIndicator(Modifier.size(28.dp))
                    else -> {
                        Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                        TextButton(onClick = cargar) { Text(Textos.get("ref_reintentar")) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onCerrar) { Text(Textos.get("ref_cerrar")) } },
    )

    if (pidiendoCodigo.value) {
        CodigoInvitacionDialog(
            onCerrar = { pidiendoCodigo.value = false },
            onCanjeado = { pidiendoCodigo.value = false },
        )
    }
}

@Composable
private fun Cifra(valor: Int, etiqueta: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$valor", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(etiqueta, fontSize = 12.sp)
    }
}
