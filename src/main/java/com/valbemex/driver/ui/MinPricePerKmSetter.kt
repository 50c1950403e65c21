/*
 * When called with a string, it sets the value of minPricePerKm to that string without parsing or
 * checking it.
 */
package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

internal class MinPricePerKmSetter(private val minPricePerKm: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        minPricePerKm.value = it
    }
}
