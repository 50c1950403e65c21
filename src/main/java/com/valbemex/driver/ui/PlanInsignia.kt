/*
 * Renders a badge string as small bold text in the theme's onPrimary colour, padded 8dp sideways
 * and 2dp vertically; private, so only callable within this file.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PlanInsignia(insignia: String) {
    Text(
        insignia,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
