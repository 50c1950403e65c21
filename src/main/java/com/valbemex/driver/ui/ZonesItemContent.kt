/*
 * Draws one danger zone by its index in the list as a full-width card, passing the repository and
 * the shared zone state on to the card body.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.model.DangerZone

// Renders one danger zone of the list as a full-width card.
class ZonesItemContent(
    private val items: List<DangerZone>,
    private val zoneRepository: DangerZoneRepository,
    private val zonas: MutableState<List<DangerZone>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val zone = items[index]
        // Every card gets the same repository and zone state.
        Card(modifier = Modifier.fillMaxWidth()) { ZonesCardContent(zone, zoneRepository, zonas) }
    }
}
