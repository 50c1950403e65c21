package com.valbemex.driver.model

/**
 * Catálogo explícito de veredictos del día.
 */
enum class DayVerdict {
    /**
     * Declared best to worst, so ordinal and compareTo follow this order.
     */
    BUENO,
    REGULAR,
    MALO
}
