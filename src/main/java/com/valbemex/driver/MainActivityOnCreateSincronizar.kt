/*
 * Suspends until the license state flow emits, then stores only that first value in the Compose
 * state.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState
import com.valbemex.driver.license.LicenseManager
import kotlinx.coroutines.flow.first

internal suspend fun MainActivity.sincronizarLicencia(estadoLic: MutableState<LicenseManager.Estado>) {
    estadoLic.value = licencia.estadoFlow().first()
}
