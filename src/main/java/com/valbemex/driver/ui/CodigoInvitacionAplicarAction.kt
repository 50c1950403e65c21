package com.valbemex.driver.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.valbemex.driver.i18n.Textos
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
            val resultado = licencia.aplicarCodigoReferido(codigo.value, aparatoId(ctx))
            // The flag is cleared before branching, so the button unlocks on both success and
            // failure; each rejection motive shows its own ref_error_* text.
            enviando.value = false
            when (resultado) {
                LicenseManager.ResultadoCodigo.Ok -> listo.value = true
                else -> error.value = textoErrorCodigo(resultado)
            }
        }
    }

/** The device's id (Settings.Secure.ANDROID_ID), which the server allows one redeemed code. */
private fun aparatoId(ctx: Context): String =
    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

/** Text for a failed redemption: the motive's ref_error_* text, or the generic one. */
private fun textoErrorCodigo(r: LicenseManager.ResultadoCodigo): String = when (r) {
    is LicenseManager.ResultadoCodigo.Rechazado ->
        if (Textos.ES.containsKey("ref_error_${r.motivo}")) Textos.get("ref_error_${r.motivo}")
        else Textos.get("ref_error_generico")
    LicenseManager.ResultadoCodigo.SinRed -> Textos.get("ref_error_red")
    else -> Textos.get("ref_error_generico")
}
