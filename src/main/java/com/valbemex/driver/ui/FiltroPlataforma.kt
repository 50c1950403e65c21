/*
 * Each option wraps one Platform, except TODAS, which carries null instead.
 */
package com.valbemex.driver.ui

import com.valbemex.driver.model.Platform

internal enum class FiltroPlataforma(val platform: Platform?) {
    TODAS(null),
    UBER(Platform.UBER),
    DIDI(Platform.DIDI),
    INDRIVE(Platform.INDRIVE),
}
