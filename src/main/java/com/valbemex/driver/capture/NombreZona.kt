package com.valbemex.driver.capture

import com.valbemex.driver.model.DangerZone

/**
 * Each DangerZone maps to its label, the shape a joinToString transform takes.
 */
internal object NombreZona : (DangerZone) -> CharSequence {
    override fun invoke(it: DangerZone): CharSequence {
        return it.label
    }
}
