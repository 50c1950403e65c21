/*
 * Lists the selectable time periods, each pairing a text key, looked up on every read, with its
 * length in days.
 */
package com.valbemex.driver.ui

import com.valbemex.driver.i18n.Textos

internal enum class Ventana(val clave: String, val dias: Int) {
    HOY("periodo_hoy", 1),
    SEMANA("periodo_semana", 7),
    MES("periodo_mes", 30),
    ANIO("periodo_anio", 365),
    TODO("periodo_todo", Int.MAX_VALUE);

    val etiqueta: String get() = Textos.get(clave)
}
