package com.valbemex.driver.ui

import com.valbemex.driver.license.LicenseManager

/**
 * Sincroniza la licencia; si ya da acceso avisa con onActualizado, si no
 * muestra el aviso de licencia no encontrada.
 */
internal suspend fun comprobarLicencia(
    licencia: LicenseManager,
    onActualizado: () -> Unit,
    setComprobando: (Boolean) -> Unit,
    setAviso: (Boolean) -> Unit,
) {
    licencia.sincronizar()
    // Cleared once sync returns, before either branch runs.
    setComprobando(false)
    // State is read after syncing, so the refreshed license decides.
    if (licencia.estado().tieneAcceso) onActualizado()
    else setAviso(true)
}
