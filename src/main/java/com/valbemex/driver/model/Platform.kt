/*
 * Lists the three platforms that offers and daily stats are tagged with.
 */
package com.valbemex.driver.model

/**
 * Supported platforms.
 */
enum class Platform {
    UBER,
    DIDI,
    INDRIVE
}
