/*
 * Callable that logs out through the activity's license object and then stores the resulting
 * license state in the shared Compose state.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState
import com.valbemex.driver.license.LicenseManager

internal class MainActivityOnCreateCerrarSesion(
    private val activity: MainActivity,
    private val estadoLic: MutableState<LicenseManager.Estado>,
) : () -> Unit {
    override fun invoke() {
        activity.licencia.cerrarSesion()
        estadoLic.value = activity.licencia.estado()
    }
}
