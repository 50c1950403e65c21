/*
 * Writes each given string into maxPickupMinutes, so Compose code reading that state recomposes.
 */
package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

internal class MaxPickupMinutesSetter(private val maxPickupMinutes: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        maxPickupMinutes.value = it
    }
}
