package com.valbemex.driver.model

/**
 * Los tres colores del valbemex.
 */
enum class Decision {
    /**
     * Declaration order VERDE, AMARILLO, ROJO fixes ordinal and compareTo results.
     */
    VERDE,
    AMARILLO,
    ROJO
}
