/*
 * Callable that copies the current license state from the activity's license object into the
 * shared Compose state, so composables reading it recompose.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState
import com.valbemex.driver.license.LicenseManager

internal class MainActivityOnCreateRefrescarLicencia(
    private val activity: MainActivity,
    private val estadoLic: MutableState<LicenseManager.Estado>,
) : () -> Unit {
    override fun invoke() {
        estadoLic.value = activity.licencia.estado()
    }
}
