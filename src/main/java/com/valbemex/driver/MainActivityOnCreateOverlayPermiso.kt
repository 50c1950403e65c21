/*
 * Callable that hides the overlay explanation first and then asks the activity to request the
 * overlay permission.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState

internal class MainActivityOnCreateOverlayPermiso(
    private val activity: MainActivity,
    private val mostrarExplicacionOverlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mostrarExplicacionOverlay.value = false
        activity.pedirPermisoOverlay()
    }
}
