package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState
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
            // Data wins when present, even if an error is also set; the generic message appears
            // only when neither data nor error came back.
            if (r.datos != null) resumen.value = r.datos
            else error.value = r.error ?: "no se pudo cargar"
        }
    }
