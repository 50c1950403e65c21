package com.valbemex.driver.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valbemex.driver.i18n.Textos

/**
 * Declared on ColumnScope so it can only be called inside column content such as a menu's. Each
 * item updates idiomaAuto, increments recomposicion and closes the menu in the same click, so one
 * choice causes one refresh.
 */
@Composable
internal fun ColumnScope.LanguageMenuContent(
    contexto: Context,
    idiomaAuto: MutableState<Boolean>,
    recomposicion: MutableState<Int>,
    menuIdiomaAbierto: MutableState<Boolean>,
) {
    // Automatic language option
    DropdownMenuItem(
        text = { },
        onClick = {
            idiomaAuto.value = true
            // Bumping the counter forces the dialog to recompose with the new language
            recomposicion.value++
            menuIdiomaAbierto.value = false
        }
    )
    // One entry per available language: (code, label)
    Textos.IDIOMAS.forEach { (codigo, etiqueta) ->
        DropdownMenuItem(
            text = { Text(etiqueta, color = MaterialTheme.colorScheme.onSurface) },
            onClick = {
                idiomaAuto.value = false
                recomposicion.value++
                menuIdiomaAbierto.value = false
            }
        )
    }
}
