package com.valbemex.driver.ui

import androidx.compose.runtime.MutableState

/**
 * Filtra la entrada del usuario al campo del código de invitación:
 *  - Solo letras y números
 *  - Uppercase
 *  - Máximo 8 chars
 */
internal fun codigoInvitacionInputFilter(codigo: MutableState<String>): (String) -> Unit = { nuevo ->
    codigo.value = nuevo.filter { it.isLetterOrDigit() }.uppercase().take(8)
}
