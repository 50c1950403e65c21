package com.valbemex.driver.i18n

/**
 * Lectura NUMÉRICA consciente del formato regional.
 *
 * Los dos formatos del mundo hispano se distinguen con la desambiguación de
 * los separadores ("$1,600" = 1600):
 * - 6,51  → 2 → decimales (coma en LATAM).
 * - 1,600 → 3 → miles (coma en US/GT) — o decimales si la región no usa la coma de miles.
 * - 1.600 → 3 → miles (punto en LATAM).
 * - 6.51  → 2 → decimales (punto en US/GT).
 * Regiones sin decimales: "no hay centavos" gana sobre el separador.
 */
object NumeroRegional {

    /** Un precio en el formato de la región. */
    fun precio(texto: String, region: RegionProfile): Double? {
        val limpio = texto.trim()
        // Los símbolos se separan primero; el residuo decide el formato.
        var soloNumero = limpio.replace(Regex("[^\\d.,]"), "")
        if (soloNumero.isEmpty()) return null

        // Si vienen AMBOS separadores, gana el último: ése es el decimal.
        if (soloNumero.contains('.') && soloNumero.contains(',')) {
            // The region is not consulted here, not even sinDecimales: "1.234,50" → 1234.5 and
            // "1,234.50" → 1234.5.
            soloNumero = if (soloNumero.lastIndexOf(',') > soloNumero.lastIndexOf('.')) {
                // 1.234,50 → coma decimal, punto de miles.
                soloNumero.replace(".", "").replace(',', '.')
            } else {
                // 1,234.50 → punto decimal, coma de miles.
                soloNumero.replace(",", "")
            }
            return soloNumero.toDoubleOrNull()
        }

        // Un solo tipo de separador presente.
        val sepDec = when {
            // With no cents, every lone separator is thousands: "6,51" → 651.
            region.sinDecimales -> null                   // no hay centavos
            soloNumero.contains('.') -> '.'
            soloNumero.contains(',') -> ','
            else -> null
        }
        soloNumero = if (sepDec != null) {
            // ¿El separador se comporta como miles o como decimal?
            val partes = soloNumero.split(sepDec)
            val decimales = partes.last().length
            // Más de un separador = miles siempre. Un bloque de 3 dígitos es
            // miles si el separador es el de miles de la región.
            val esMiles = partes.size > 2 || (decimales == 3 && region.puntoEsMiles == (sepDec == '.'))
            if (esMiles) soloNumero.replace(sepDec.toString(), "")
            else soloNumero.replace(sepDec, '.')
        } else {
            // Sin separador decimal: se tiran miles y separadores residuales.
            soloNumero.replace(".", "").replace(",", "")
        }
        return soloNumero.toDoubleOrNull()
    }

    /** Una distancia en km ("1.6", "1,6", "1600") con SU unidad. */
    fun distanciaEnKm(numero: String, unidad: String?, region: RegionProfile): Double? {
        val valor = distancia(numero) ?: return null
        // The unit is lowercased and trimmed, so "KM " counts as km. Any other unit, null
        // included, falls back to the region.
        return when (unidad?.lowercase()?.trim()) {
            "km" -> valor
            "mi" -> valor * KM_POR_MILLA
            "m" -> valor / 1000.0
            else -> if (region.usaMillas) valor * KM_POR_MILLA else valor  // sin unidad: gana la región
        }
    }

    /** Formato leíble para el conductor: centavos según la región. */
    fun formatearPrecio(valor: Double, region: RegionProfile): String = when {
        // toLong truncates, so 245.9 prints as 245.
        region.sinDecimales -> "${region.simbolo}${valor.toLong()}"
        else -> "${region.simbolo}%.2f".format(valor)
    }

    private const val KM_POR_MILLA = 1.609344

    /** Número de distancia ya SIN unidad; coma o punto valen como decimal. */
    private fun distancia(texto: String): Double? {
        val limpio = texto.trim()
            .filter { it.isDigit() || it == '.' || it == ',' }
        if (limpio.isEmpty()) return null
        // Here a comma is always decimal, so "1,600" → 1.6. Two separators, as in "1.2.3", give
        // null.
        return limpio.replace(',', '.').toDoubleOrNull()
    }
}
