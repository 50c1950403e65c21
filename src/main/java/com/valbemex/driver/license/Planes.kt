package com.valbemex.driver.license

/** Passes on sale and payment methods, with the ids the checkout function expects. */
object Planes {
    data class Pase(val id: String, val precioTexto: String)

    /**
     * precioTexto is display text only and is never parsed.
     */
    val MENSUAL = Pase("mensual", "$49 MXN")
    val ANUAL = Pase("anual", "$399 MXN")

    /**
     * clave is the string sent to checkout; the enum name is not.
     */
    enum class Metodo(val clave: String) { STRIPE("stripe"), OXXO("oxxo"), PAYPAL("paypal") }
}
