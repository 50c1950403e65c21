package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Devuelve la acción que dispara la carga del resumen de referidos. */
internal fun referidosDialogCargar(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    error: MutableState<String>,
    licencia: LicenseManager,
    resumen: MutableState<LicenseManager.ResumenReferidos?>,
): () -> Unit = {
        cargando.value = true
        error.value = ""
        scope.launch {
            val r = licencia.resumenReferidos()
            cargando.value = false
            // Without data, the text says whether the network was missing; any other failure
            // shows the generic message.
            if (r is LicenseManager.ResultadoResumen.Ok) resumen.value = r.resumen
            else error.value = Textos.get(if (r is LicenseManager.ResultadoResumen.SinRed) "ref_error_red" else "ref_error_generico")
        }
    }
