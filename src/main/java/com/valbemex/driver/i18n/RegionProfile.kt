package com.valbemex.driver.i18n

/**
 * Un "país/mercado": moneda, idioma y reglas numéricas. Aquí vive todo lo que cambia por
 * lugar.
 */
data class RegionProfile(
    /** Código de país ISO (ej. "MX"). */
    val codigo: String,
    /** Nombre para mostrar en el selector. */
    val nombre: String,
    /** Código de moneda ISO 4217 (ej. "MXN"). */
    val moneda: String,
    /** Símbolo corto de la moneda (ej. "$", "R$", "RD$"). */
    val simbolo: String,
    /** Idioma principal que se usa para mostrar los textos en este país. */
    val idioma: LanguagePack,
    /** true = separador de miles con punto y decimal con coma, así: 1.234,50 (Colombia, Brasil...). */
    val puntoEsMiles: Boolean,
    /** true = la moneda no cobra decimales (Chile, Paraguay, Colombia). */
    val sinDecimales: Boolean,
    /** true = se usan millas. */
    val usaMillas: Boolean = false,
) {
    companion object {
        // ---- Latam, España y Portugal ----

        val MX = RegionProfile("MX", "México", "MXN", "$", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        val PE = RegionProfile("PE", "Perú", "PEN", "S/", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        /**
         * EC, SV and PA share USD with US but use the ES pack and kilometres, so look up the
         * currency by moneda, not by country.
         */
        val EC = RegionProfile("EC", "Ecuador", "USD", "$", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        val SV = RegionProfile("SV", "El Salvador", "USD", "$", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        val PA = RegionProfile("PA", "Panamá", "USD", "$", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)

        // Centroamérica y República Dominicana.
        val GT = RegionProfile("GT", "Guatemala", "GTQ", "Q", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        val HN = RegionProfile("HN", "Honduras", "HNL", "L", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        /**
         * "C$" differs from CA's "$"; several profiles share "$", so simbolo alone does not
         * identify a currency.
         */
        val NI = RegionProfile("NI", "Nicaragua", "NIO", "C$", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        val DO = RegionProfile("DO", "República Dominicana", "DOP", "RD$", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)

        /**
         * UY uses dot thousands but keeps decimals, for example 1.234,50.
         */
        val UY = RegionProfile("UY", "Uruguay", "UYU", "$", LanguagePack.ES, puntoEsMiles = true, sinDecimales = false)
        val BO = RegionProfile("BO", "Bolivia", "BOB", "Bs", LanguagePack.ES, puntoEsMiles = false, sinDecimales = false)
        /**
         * CR, CO, CL and PY are the only profiles with sinDecimales = true, and all of them also
         * have puntoEsMiles = true.
         */
        val CR = RegionProfile("CR", "Costa Rica", "CRC", "₡", LanguagePack.ES, puntoEsMiles = true, sinDecimales = true)
        val CO = RegionProfile("CO", "Colombia", "COP", "$", LanguagePack.ES, puntoEsMiles = true, sinDecimales = true)
        val CL = RegionProfile("CL", "Chile", "CLP", "$", LanguagePack.ES, puntoEsMiles = true, sinDecimales = true)
        val PY = RegionProfile("PY", "Paraguay", "PYG", "₲", LanguagePack.ES, puntoEsMiles = true, sinDecimales = true)
        val AR = RegionProfile("AR", "Argentina", "ARS", "$", LanguagePack.ES, puntoEsMiles = true, sinDecimales = false)
        val ES_PAIS = RegionProfile("ES", "España", "EUR", "€", LanguagePack.ES, puntoEsMiles = true, sinDecimales = false)
        val BR = RegionProfile("BR", "Brasil", "BRL", "R$", LanguagePack.PT, puntoEsMiles = true, sinDecimales = false)
        /**
         * PT_PAIS, ES_PAIS, IT, FR and BE share EUR and "€" and differ only in language.
         */
        val PT_PAIS = RegionProfile("PT", "Portugal", "EUR", "€", LanguagePack.PT, puntoEsMiles = true, sinDecimales = false)

        // ---- Mundo (inglés) ----

        val US = RegionProfile("US", "Estados Unidos", "USD", "$", LanguagePack.EN, puntoEsMiles = false, sinDecimales = false, usaMillas = true)
        /**
         * usaMillas is left at its default of false, so only US and GB use miles.
         */
        val CA = RegionProfile("CA", "Canadá", "CAD", "$", LanguagePack.EN, puntoEsMiles = false, sinDecimales = false)
        val GB = RegionProfile("GB", "Reino Unido", "GBP", "£", LanguagePack.EN, puntoEsMiles = false, sinDecimales = false, usaMillas = true)
        val AU = RegionProfile("AU", "Australia", "AUD", "$", LanguagePack.EN, puntoEsMiles = false, sinDecimales = false)

        // Europa.
        val IT = RegionProfile("IT", "Italia", "EUR", "€", LanguagePack.IT, puntoEsMiles = true, sinDecimales = false)
        val FR = RegionProfile("FR", "Francia", "EUR", "€", LanguagePack.FR, puntoEsMiles = true, sinDecimales = false)
        val BE = RegionProfile("BE", "Bélgica", "EUR", "€", LanguagePack.FR, puntoEsMiles = true, sinDecimales = false)

        /** Todos los países soportados, ordenados por nombre. */
        val TODOS: List<RegionProfile> = listOf(
            MX, AR, BO, BR, CA, CL, CO, CR, DO, EC, ES_PAIS, FR, GB, GT,
            HN, IT, NI, PA, PE, PY, PT_PAIS, SV, US, UY, AU, BE,
        ).sortedBy { it.nombre }

        // Respaldo cuando el código no existe o no se puede detectar el país.
        val PREDETERMINADO = MX

        /** Busca un país por su código (ej. "mx"), sin distinguir mayúsculas. */
        fun porCodigo(codigo: String?): RegionProfile =
            TODOS.firstOrNull { it.codigo.equals(codigo, ignoreCase = true) } ?: PREDETERMINADO
    }
}
