package com.valbemex.driver.i18n

/**
 * Reúne todos los idiomas disponibles. La llave es el código del idioma (ej. "es"), y el valor
 * es su tabla de textos.
 */
internal object CatalogosTextos {
    /**
     * Each call builds a new map, and the keys are lowercase language codes.
     */
    operator fun invoke(): Map<String, Map<String, String>> = mapOf(
        "es" to Textos.ES,
        "en" to Textos.EN,
        "pt" to Textos.PT,
        "it" to Textos.IT,
        "fr" to Textos.FR,
    )
}
