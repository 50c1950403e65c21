package com.valbemex.driver.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valbemex.driver.i18n.Textos

/**
 * Declared on ColumnScope so it can only be called inside column content such as a menu's. Each
 * item sets the language (or automatic) and then reports through onFijado whether it is automatic,
 * so the caller refreshes its texts and closes the menu once. [idiomaAuto] marks the automatic entry.
 */
@Composable
internal fun ColumnScope.IdiomaMenuItems(
    contexto: Context,
    idiomaAuto: Boolean,
    onFijado: (Boolean) -> Unit,
) {
    // Automatic language option
    DropdownMenuItem(
        text = { Text(Textos.get("ajustes_idioma_auto"), color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (idiomaAuto) FontWeight.Bold else null) },
        onClick = {
            Textos.volverAutomatico(contexto)
            // The caller bumps its counter, which recomposes the dialog with the new language
            onFijado(true)
        }
    )
    // One entry per available language: (code, label)
    Textos.IDIOMAS.forEach { (codigo, etiqueta) ->
        DropdownMenuItem(
            text = { Text(etiqueta, color = MaterialTheme.colorScheme.onSurface) },
            onClick = {
                Textos.elegir(contexto, codigo)
                onFijado(false)
            }
        )
    }
}
