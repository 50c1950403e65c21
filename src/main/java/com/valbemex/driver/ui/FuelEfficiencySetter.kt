/*
 * Callback object that stores each string it receives, unparsed, into the held MutableState.
 */
package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

internal class FuelEfficiencySetter(private val fuelEfficiency: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        fuelEfficiency.value = it
    }
}
