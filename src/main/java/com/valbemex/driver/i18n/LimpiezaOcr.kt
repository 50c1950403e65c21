package com.valbemex.driver.i18n

import java.text.Normalizer

/**
 * UNA sola red de limpieza para todo el texto que llega del OCR, antes de
 * cualquier análisis (una vez, no una por evaluador).
 *
 * Lo INCIERTO no se adivina:
 * - "Z" → "2" entre dígitos.
 * - "l"/"I" junto a monedas o entre dígitos = 1.
 * - Se quitan tildes solo si el texto trae caracteres no ASCII.
 */
object LimpiezaOcr {

    /**
     * The rules are applied in order, each on the previous result. In the replacements, "$10" is
     * group 1 plus a literal 0 (likewise "$12" and "$11") because each pattern has fewer than ten
     * groups. So "1OO" → "100", "3Z5" → "325" and "$ l50" → "$150".
     */
    private val reglas: List<Pair<Regex, String>> = listOf(
        // Letras como dígitos insertadas dentro de una letanía numérica.
        Regex("(?<=\\d)[lLiI](?=\\d)") to "1",
        Regex("(?<=\\dO{0,9})O(?=\\D|\$)") to "0",   // O finales sueltas = 0 (1OO → 100)
        Regex("(\\d)O(\\d)") to "\$10\$2",
        Regex("(\\d)Z(\\d)") to "\$12\$2",
        Regex("(\\d)l\\b") to "\$11",          // "20l" → "201" (l final suelta = 1)
        // l/I inmediatamente después de un símbolo de moneda = 1.
        Regex("([\$€₡₲]|R\\\$|S/|MXN|BRL|COP|CLP|ARS|PEN|USD)\\s*[lI](?=\\d)") to "\$11"
    )

    private val MARCAS_DIACRITICAS = Regex("\\p{Mn}+")

    fun aplicar(texto: String): String {
        // Accents are removed first, so the rules see decomposed text. €, ₡ and ₲ are not
        // combining marks and survive.
        var salida = sinAcentos(texto)
        for ((patron, remplazo) in reglas) {
            salida = salida.replace(patron, remplazo)
        }
        return salida
    }

    /** Quita tildes/diacríticos. */
    private fun sinAcentos(texto: String): String {
        if (texto.none { it.code > 127 }) return texto  // solo ASCII: nada que quitar
        return Normalizer.normalize(texto, Normalizer.Form.NFD)
            .replace(MARCAS_DIACRITICAS, "")
    }
}
