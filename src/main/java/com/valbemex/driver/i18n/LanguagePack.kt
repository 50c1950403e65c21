package com.valbemex.driver.i18n

/**
 * Pack de idiomas: las palabras de la card de oferta que cambian con el idioma, en un solo sitio,
 * y los regex que se montan con ellas para detectar minutos, distancia y precio.
 *
 *  - anclaRecogida / anclaViaje: palabras tras las que la card pone la distancia
 *      ("a 1.0 km" en ES/PT; "to pickup" / "trip" en EN).
 *  - sufijoRecogida / sufijoViaje (opcionales): cuando el "X min (Y km)" va con un rótulo detrás
 *      ("6 min away (1.9 km)"). Solo EN los define; vacíos no generan patrón.
 *  - palabraPasajero, articuloOpcional: rótulo de pasajero y artículo opcional entre ancla y rótulo
 *      ("a l pasajero 1.0 km", "to the rider 1.0 km").
 *  - conector: la palabra que puede ir entre los minutos y la distancia entre paréntesis ("y", "e", "and", "et").
 *  - verboAceptar: el verbo del botón con precio ("Aceitar R$ 48" / "Accept $12.50").
 */
data class LanguagePack(
    val id: String, val nombre: String,
    val anclaRecogida: String, val anclaViaje: String,
    val sufijoRecogida: String = "", val sufijoViaje: String = "",
    val palabraPasajero: String, val articuloOpcional: String,
    val palabrasHora: String, val palabrasMinuto: String, val unidadesDistancia: String,
    val conector: String, val verboAceptar: String,
    val palabrasDeOferta: List<String>,
) {
    // Lookbehind: el ancla NO puede estar precedida de una letra/dígito
    // (así "to"/"a"/"e"/"le" no muerden palabras internas como "casto"/"rate").
    private val LIMITE = "(?<![\\p{L}\\d])"

    // ── patrones con PARÉNTESIS COMPLETO "(X km)" ────────────────────────────────────────────
    // Grupos: 1=horas, 2=minutos (ambos opcionales), 3=distancia, 4=unidad.

    // Recogida: ancla, horas/minutos opcionales, conector opcional y la distancia entre paréntesis.
    val recogidaConParen: Regex by lazy { Regex(LIMITE + "(?:$anclaRecogida)\\s*(?:(\\d+)\\s*(?:$palabrasHora))?\\s*(?:(\\d+)\\s*(?:$palabrasMinuto))?\\s*(?:(?:$conector)\\s*)?\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*($unidadesDistancia)\\s*\\)", RegexOption.IGNORE_CASE) }
    // Viaje: ancla, ":" opcional, horas/minutos opcionales y la distancia entre paréntesis.
    val viajeConParen: Regex by lazy { Regex(LIMITE + "(?:$anclaViaje)\\s*:?\\s*(?:(\\d+)\\s*(?:$palabrasHora))?\\s*(?:(\\d+)\\s*(?:$palabrasMinuto))?\\s*\\(\\s*([0-9]+(?:[.,][0-9]+)?)\\s*($unidadesDistancia)\\s*\\)", RegexOption.IGNORE_CASE) }

    // ── distancia SIN paréntesis, con horas/minutos detrás ───────────────────────────────────
    // Grupos: 1=distancia, 2=unidad, 3=horas, 4=minutos; entre distancia y tiempo se toleran
    // hasta 12 caracteres que no sean dígitos.
    val recogidaSuelta: Regex by lazy { Regex(LIMITE + "(?:$anclaRecogida)\\s*(?:$articuloOpcional\\s*)?(?:$palabraPasajero)\\s*:?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*($unidadesDistancia)\\D{0,12}(?:(\\d+)\\s*(?:$palabrasHora))?\\s*(?:(\\d+)\\s*(?:$palabrasMinuto))?", RegexOption.IGNORE_CASE) }
    // Viaje sin paréntesis: "viaje 2.1 km 15 min".
    val viajeSuelto: Regex by lazy { Regex(LIMITE + "(?:$anclaViaje)\\s*:?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*($unidadesDistancia)\\D{0,12}(?:(\\d+)\\s*(?:$palabrasHora))?\\s*(?:(\\d+)\\s*(?:$palabrasMinuto))?", RegexOption.IGNORE_CASE) }

    // ── patrones con SUFIJO (rótulo detrás de los minutos: "6 min away (1.9 km)") ────────────
    // Null si el pack no define sufijo. Grupos: 1=horas, 2=minutos, 3=distancia, 4=unidad.
    val recogidaSufijo: Regex? by lazy { patronSufijo(sufijoRecogida) }
    /**
     * Only EN sets sufijoViaje, so this is null for every other pack.
     */
    val viajeSufijo: Regex? by lazy { patronSufijo(sufijoViaje) }

    // "X min (Y km)": grupo 1 = minutos, 2 = distancia, 3 = unidad.
    val minutoParenDistancia: Regex by lazy { Regex("(\\d+)\\s*(?:$palabrasMinuto)[^\\d(]{0,4}\\(\\s*(\\d+(?:[.,]\\d+)?)\\s*($unidadesDistancia)\\s*\\)", RegexOption.IGNORE_CASE) }

    // Botón de aceptar con PRECIO: "Aceitar R$ 48 · 4,5★" → grupo(1) = número.
    val precioEnBotonAceptar: Regex by lazy { Regex("(?:$verboAceptar)\\s*(?:$MONEDAS)?\\s*(\\d[\\d.,]*)", RegexOption.IGNORE_CASE) }

    // Compila los minutos + su sufijo. Grupos: 1=horas, 2=minutos, 3=distancia, 4=unidad.
    private fun patronSufijo(sufijo: String): Regex? {
        // A blank suffix would become an empty alternative "(?:)" that matches nothing, so any "X
        // min (Y km)" would pass with no label. Callers get null instead and must check for it.
        if (sufijo.isBlank()) return null
        // Minutes are required here while hours stay optional, and both parentheses are optional.
        // For "6 min away (1.9 km)": group 1 = null, 2 = "6", 3 = "1.9", 4 = "km". Each call
        // compiles a new Regex, so it is only called through the lazy fields.
        return Regex(
            "(?:(\\d+)\\s*(?:$palabrasHora))?\\s*(\\d+)\\s*(?:$palabrasMinuto)\\s*(?:$sufijo)\\D{0,8}\\(?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*($unidadesDistancia)\\s*\\)?",
            RegexOption.IGNORE_CASE)
    }

    /** ¿Parece la card de una oferta? (≥3 palabras de oferta presentes en el texto). */
    fun pareceOferta(textoEnMinusculas: String): Boolean =
        palabrasDeOferta.count { textoEnMinusculas.contains(it) } >= 3

    /**
     * The packs are built when the companion initializes, but their regexes are lazy and compile
     * on first use. The const values are compile-time strings and exist before any pack.
     */
    companion object {
        /** Símbolos y códigos de moneda que pueden ir antes del precio. */
        const val MONEDAS = "R\\$|US\\$|C\\$|RD\\$|S/|Gs\\.?|\\$|€|£|₡|₲|₺|zł|Kč|MXN|BRL|COP|CLP|ARS|PEN|USD|EUR|GTQ|CRC|DOP|PYG|UYU|BOB|HNL|NIO|GBP|PLN|CZK|RON|TRY"
        /** Unidades de distancia; `m` no puede ir seguida de otra letra. */
        const val UNIDADES_TODAS = "km|mi|m(?!\\p{L})"
        /**
         * The trailing lookahead keeps "min" from matching the start of a longer word. It also
         * makes alternative order harmless: "min" fails before "s", so the engine backtracks to
         * "mins".
         */
        const val MINUTOS_TODOS = "(?:min|mins|minuto|minutos|minute|minutes|minuti|minuten)(?!\\p{L})"

        /**
         * Every field is pasted unescaped into a regex. "|" separates alternatives, and
         * metacharacters need escaping, as "\\$" does in MONEDAS. The palabrasDeOferta entries are
         * plain substrings for pareceOferta, which uses contains(), and must be lowercase. Short
         * entries like "min", "km" and "$" also match inside other words.
         */
        val ES = LanguagePack(
            id = "es", nombre = "Español",
            anclaRecogida = "a", anclaViaje = "viaje",
            palabraPasajero = "pasajero", articuloOpcional = "l",
            palabrasHora = "(?:h|hr|hrs|hora|horas)(?!\\p{L})", palabrasMinuto = "min(?!\\p{L})",
            unidadesDistancia = "km|m(?!\\p{L})", conector = "y",
            verboAceptar = "[Aa]cept\\w*",
            palabrasDeOferta = listOf("viaje", "disponible", "min", "km", "mxn", "\$", "ganancia", "total",
                "estimados", "estimado", "tiempo", "considerar", "aceptar", "rechazar",
                "efectivo", "tarjeta", "pasajero", "destino")
        )
        /**
         * contains() compares literally, so "disponivel" and "cartao" only count when the text
         * itself has no accents.
         */
        val PT = LanguagePack(
            id = "pt", nombre = "Português",
            anclaRecogida = "a|ate|embarque", anclaViaje = "viagem|corrida",
            palabraPasajero = "passageiro|passageira", articuloOpcional = "o|ao",
            palabrasHora = "(?:h|hr|hrs|hora|horas)(?!\\p{L})", palabrasMinuto = "(?:min|mins|minuto|minutos)(?!\\p{L})",
            unidadesDistancia = "km|m(?!\\p{L})", conector = "e",
            verboAceptar = "[Aa]ceit\\w*",
            palabrasDeOferta = listOf("viagem", "corrida", "disponivel", "min", "km", "brl", "r\$", "\$",
                "ganho", "ganhos", "total", "estimado", "estimada", "tempo", "aceitar", "recusar",
                "rejeitar", "dinheiro", "cartao", "passageiro", "destino")
        )
        // Inglés: usa sufijos ("6 min away (1.9 km)") y la distancia también en millas (mi).
        val EN = LanguagePack(
            id = "en", nombre = "English",
            anclaRecogida = "to|pickup", anclaViaje = "trip|ride",
            sufijoRecogida = "away|to pickup|pickup", sufijoViaje = "trip|ride|total",
            palabraPasajero = "rider|passenger|pickup", articuloOpcional = "the",
            palabrasHora = "(?:h|hr|hrs|hour|hours)(?!\\p{L})", palabrasMinuto = "(?:min|mins|minute|minutes)(?!\\p{L})",
            unidadesDistancia = "km|mi|m(?!\\p{L})", conector = "and",
            verboAceptar = "[Aa]ccept\\w*",
            palabrasDeOferta = listOf("trip", "ride", "available", "min", "mi", "km", "usd", "$",
                "earnings", "total", "estimated", "time", "accept", "decline", "cash", "card",
                "rider", "passenger", "destination", "away", "pickup")
        )
        val IT = LanguagePack(
            id = "it", nombre = "Italiano",
            anclaRecogida = "a|verso", anclaViaje = "viaggio|corsa",
            palabraPasajero = "passeggero|cliente", articuloOpcional = "l|il",
            palabrasHora = "(?:h|ora|ore)(?!\\p{L})", palabrasMinuto = "(?:min|minuto|minuti)(?!\\p{L})",
            unidadesDistancia = "km|m(?!\\p{L})", conector = "e",
            verboAceptar = "[Aa]ccett\\w*",
            palabrasDeOferta = listOf("viaggio", "corsa", "disponibile", "min", "km", "eur", "€",
                "guadagno", "totale", "stimato", "stimata", "tempo", "accetta", "rifiuta",
                "contanti", "carta", "passeggero", "destinazione")
        )
        val FR = LanguagePack(
            id = "fr", nombre = "Français",
            anclaRecogida = "a|vers", anclaViaje = "trajet|course",
            palabraPasajero = "passager|client", articuloOpcional = "le|au",
            palabrasHora = "(?:h|heure|heures)(?!\\p{L})", palabrasMinuto = "(?:min|mins|minute|minutes)(?!\\p{L})",
            unidadesDistancia = "km|m(?!\\p{L})", conector = "et",
            verboAceptar = "[Aa]ccept\\w*",
            palabrasDeOferta = listOf("trajet", "course", "disponible", "min", "km", "eur", "€",
                "gain", "gains", "total", "estime", "temps", "accepter", "refuser",
                "especes", "carte", "passager", "destination")
        )

        /**
         * porId compares ids exactly and case-sensitively, so "ES", "es-MX" or an unknown id all
         * fall back to ES.
         */
        val TODOS = listOf(ES, PT, EN, IT, FR)
        // Pack con ese id; si no existe, español.
        fun porId(id: String): LanguagePack = TODOS.firstOrNull { it.id == id } ?: ES
    }
}
