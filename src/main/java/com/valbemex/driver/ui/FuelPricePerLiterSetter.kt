/*
 * Usable wherever a (String) -> Unit is expected; every call replaces the held state's value with
 * the text.
 */
package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

internal class FuelPricePerLiterSetter(private val fuelPricePerLiter: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        fuelPricePerLiter.value = it
    }
}
