package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState
import com.valbemex.driver.license.LicenseManager

/**
 * Sincroniza la licencia; si ya da acceso avisa con onActualizado, si no
 * muestra el aviso de licencia no encontrada.
 */
private suspend fun syncLicense(
    licencia: LicenseManager,
    onActualizado: () -> Unit,
    comprobando: MutableState<Boolean>,
    avisoNoEncontrado: MutableState<Boolean>,
) {
    licencia.sincronizar()
    // Cleared once sync returns, before either branch runs.
    comprobando.value = false
    // State is read after syncing, so the refreshed license decides.
    if (licencia.estado().tieneAcceso) onActualizado()
    else avisoNoEncontrado.value = true
}
