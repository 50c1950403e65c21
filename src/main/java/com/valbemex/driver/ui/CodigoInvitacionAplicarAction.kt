package com.valbemex.driver.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valbemex.driver.license.LicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Devuelve la acción del botón que aplica el código de invitación. */
internal fun codigoInvitacionDialogAplicar(
    scope: CoroutineScope,
    codigo: MutableState<String>,
    error: MutableState<String>,
    enviando: MutableState<Boolean>,
    ctx: Context,
    licencia: LicenseManager,
    listo: MutableState<Boolean>,
): () -> Unit = {
        enviando.value = true
        error.value = ""
        scope.launch {
            val resultado = licencia.aplicarCodigo(codigo.value)
            // The flag is cleared before branching, so the button unlocks on both success and
            // failure; a server error message takes precedence over the fallback text.
            enviando.value = false
            when (resultado.ok) {
                true -> listo.value = true
                false -> error.value = resultado.error ?: "codigo invalido"
            }
        }
    }
