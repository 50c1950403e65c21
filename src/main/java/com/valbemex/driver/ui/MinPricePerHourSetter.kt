/*
 * Stores each incoming string verbatim in the shared state; empty or non-numeric text is not
 * rejected.
 */
package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

internal class MinPricePerHourSetter(private val minPricePerHour: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        minPricePerHour.value = it
    }
}
