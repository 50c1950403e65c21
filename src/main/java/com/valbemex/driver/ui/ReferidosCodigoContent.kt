/*
 * Renders only the code field of a referral summary, as one large bold text with wide letter
 * spacing and padding around it.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbemex.driver.license.LicenseManager

/** Renderiza el código de referido en grande. */
@Composable
internal fun ReferidosCodigoContent(r: LicenseManager.ResumenReferidos) {
                // The Text has no wrapping layout of its own, so where it sits on screen depends
                // on the composable that calls this one.
                Text(
                    r.codigo,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp,
                    modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
                )
}
