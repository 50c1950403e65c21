/*
 * Callable that hides the overlay explanation by setting the shared Compose flag to false.
 */
package com.valbemex.driver

import androidx.compose.runtime.MutableState

internal class MainActivityOnCreateOcultarExplicacion(
    private val mostrarExplicacionOverlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mostrarExplicacionOverlay.value = false
    }
}
