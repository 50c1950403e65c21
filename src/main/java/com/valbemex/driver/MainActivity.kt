package com.valbemex.driver

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager

@Composable
private fun LicenciaBanner(estado: LicenseManager.Estado) {
    val texto: String
    val color: Color
    // Any state other than Prueba or Gracia shows no banner at all.
    when (estado) {
        is LicenseManager.Estado.Prueba -> {
            // One day or fewer, including zero or negative, uses the singular text; larger counts
            // are formatted in.
            texto = if (estado.diasRestantes <= 1) Textos.get("lic_banner_prueba_1")
                    else Textos.f("lic_banner_prueba", estado.diasRestantes)
            color = Color(0xFFFD9153)
        }
        is LicenseManager.Estado.Gracia -> {
            texto = Textos.get("lic_banner_gracia")
            color = Color(0xFFF6C324)
        }
        else -> return
    }
    // The background uses the same color at 16% alpha, behind the text drawn in full color.
    Surface(modifier = Modifier.fillMaxWidth(), color = color.copy(alpha = 0.16f)) {
        Text(
            text = texto,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
