/*
 * Shows an OK button that hides the overlay explanation and then asks the activity to request the
 * overlay permission.
 */
package com.valbemex.driver

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MainActivityOnCreateBotonOverlay(
    activity: MainActivity,
    mostrarExplicacionOverlay: MutableState<Boolean>,
) {
    // The flag is cleared before the permission request starts, so the explanation is hidden
    // first.
    TextButton(onClick = { mostrarExplicacionOverlay.value = false; activity.pedirPermisoOverlay() }) {
        Text("OK")
    }
}
