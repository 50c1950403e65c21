package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

/** Devuelve la acción que abre el dialog para ingresar un código de invitación. */
internal fun ReferidosPedirCodigoAction(
    pidiendoCodigo: MutableState<Boolean>,
): () -> Unit = { pidiendoCodigo.value = true }
