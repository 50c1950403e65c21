/*
 * Callable that reads the current license state from the activity's license object and stores it
 * in the shared Compose state.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState
import com.valbemex.driver.license.LicenseManager

internal class MainActivityOnCreateRefrescar(
    private val activity: MainActivity,
    private val estadoLic: MutableState<LicenseManager.Estado>,
) : () -> Unit {
    override fun invoke() {
        estadoLic.value = activity.licencia.estado()
    }
}
