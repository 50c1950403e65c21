/*
 * Enumerates the two origin values a danger zone can carry.
 */
package com.valbemex.driver.model

enum class DangerZoneSource {
    LOCAL,
    COMUNIDAD
}
