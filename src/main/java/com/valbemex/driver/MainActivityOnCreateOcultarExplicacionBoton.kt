/*
 * Callable for a button that hides the overlay explanation by setting the shared Compose flag to
 * false.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState

internal class MainActivityOnCreateOcultarExplicacionBoton(
    private val mostrarExplicacionOverlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mostrarExplicacionOverlay.value = false
    }
}
