package com.valbemex.driver.parsing

import com.valbemex.driver.i18n.LanguagePack
import com.valbemex.driver.i18n.NumeroRegional
import com.valbemex.driver.i18n.RegionProfile
import com.valbemex.driver.model.Platform

/**
 * Lee la card de oferta de una app de viajes a partir del texto del OCR (ya pasado por
 * LimpiezaOcr): precio, recogida (min y km) y viaje (min y km), y la plataforma.
 *
 * Idiomas: primero el pack del idioma de la región y luego los demás; entre los packs cuyo
 * [LanguagePack.pareceOferta] acepta el texto se queda con el que lee más tramos (el primero en
 * empate). Los números siguen las reglas de la región ([NumeroRegional]).
 */
object TripAlertParser {

    /** La región y los patrones de precio que dependen de su símbolo, cambiados juntos. */
    private class Lector(val region: RegionProfile) {
        /**
         * The region symbol must not follow a letter, so it is not picked up from inside a word.
         */
        private val monedas = LanguagePack.MONEDAS + "|(?<!\\p{L})" + Regex.escape(region.simbolo)
        // "$85.50", "R$ 48,50", "MXN 120": la moneda va antes del número.
        val precioTrasMoneda = Regex("(?:$monedas)\\s*(\\d(?:[\\d.,]*\\d)?)")
        // "12,50 €": la moneda va detrás.
        val precioAntesDeMoneda = Regex("(\\d(?:[\\d.,]*\\d)?)\\s*(?:$monedas)(?!\\p{L})")
    }

    /**
     * setRegion may run on another thread than parse. The Lector is swapped whole, so a region and
     * its price patterns are always seen together.
     */
    @Volatile
    private var lector = Lector(RegionProfile.PREDETERMINADO)

    /** Current region: decides number formats and which language pack is tried first. */
    val region: RegionProfile get() = lector.region

    fun setRegion(perfil: RegionProfile) {
        lector = Lector(perfil)
    }

    /** Plataforma por la palabra que la nombra en la card; la primera que aparece gana. */
    private val PALABRAS_PLATAFORMA = listOf(
        Regex("(?<!\\p{L})in\\s?drive", RegexOption.IGNORE_CASE) to Platform.INDRIVE,
        Regex("(?<!\\p{L})didi", RegexOption.IGNORE_CASE) to Platform.DIDI,
        Regex("(?<!\\p{L})uber", RegexOption.IGNORE_CASE) to Platform.UBER,
    )

    private class Tramo(val minutos: Double, val km: Double, val rango: IntRange)

    /**
     * Reads an offer card; null when no language pack takes the text for an offer or no price
     * is found. Legs the card does not show come back as 0. With no platform word the card is
     * taken as UBER.
     */
    fun parse(texto: String): ParsedTripAlert? {
        // Read once, so a single parse uses one region throughout even if setRegion runs in the
        // middle.
        val lector = lector
        val minusculas = texto.lowercase()
        // distinct keeps the region's pack first without trying it twice.
        val candidatos = (listOf(lector.region.idioma) + LanguagePack.TODOS).distinct()
            .filter { it.pareceOferta(minusculas) }
        if (candidatos.isEmpty()) return null

        val lecturas = candidatos.map { pack -> pack to leerTramos(texto, pack, lector.region) }
        // maxByOrNull keeps the first of equal counts, so ties go to the region's pack.
        val (pack, tramos) = lecturas.maxByOrNull { (_, t) -> t.count { it != null } } ?: return null
        // The currency patterns do not depend on the pack. The chosen pack matters only for the
        // accept-button fallback.
        val precio = leerPrecio(texto, pack, lector) ?: return null
        val (recogida, viaje) = tramos

        return ParsedTripAlert(
            platform = plataforma(texto),
            price = precio,
            pickupMinutes = recogida?.minutos ?: 0.0,
            pickupKm = recogida?.km ?: 0.0,
            tripMinutes = viaje?.minutos ?: 0.0,
            tripKm = viaje?.km ?: 0.0,
        )
    }

    /** Precio con moneda delante, si no con moneda detrás, si no el del botón de aceptar. */
    private fun leerPrecio(texto: String, pack: LanguagePack, lector: Lector): Double? {
        val numero = (lector.precioTrasMoneda.find(texto) ?: lector.precioAntesDeMoneda.find(texto)
            ?: pack.precioEnBotonAceptar.find(texto))?.groupValues?.get(1) ?: return null
        // The currency patterns already end on a digit, so the trim only changes a number taken
        // from the accept-button pattern.
        return NumeroRegional.precio(numero.trimEnd('.', ','), lector.region)
    }

    /**
     * Recogida y viaje con los patrones del pack: con rótulo detrás, con ancla y paréntesis, o
     * con ancla y sin paréntesis. Lo que falte se toma, en orden, de los "X min (Y km)" sueltos
     * que quedan.
     */
    private fun leerTramos(texto: String, pack: LanguagePack, region: RegionProfile): List<Tramo?> {
        val recogida = anclado(texto, region, listOf(pack.recogidaSufijo, pack.recogidaConParen), pack.recogidaSuelta)
        val viaje = anclado(texto, region, listOf(pack.viajeSufijo, pack.viajeConParen), pack.viajeSuelto)
        // Text already read as an anchored leg is excluded, so a loose match overlapping it is
        // never counted twice.
        val usados = listOfNotNull(recogida?.rango, viaje?.rango)
        // The trailing $ ties the hours to the end of the short window before the minutes. Hours
        // further back are ignored.
        val horasAntes = Regex("(\\d+)\\s*(?:${pack.palabrasHora})\\s*$", RegexOption.IGNORE_CASE)
        val sueltos = pack.minutoParenDistancia.findAll(texto)
            .filter { m -> usados.none { it.first <= m.range.last && m.range.first <= it.last } }
            .mapNotNull { m ->
                val km = NumeroRegional.distanciaEnKm(m.groupValues[2], m.groupValues[3], region) ?: return@mapNotNull null
                // "1 h 5 min (30 km)": las horas van justo antes de los minutos.
                val horas = horasAntes.find(texto.substring(maxOf(0, m.range.first - 12), m.range.first))
                    ?.groupValues?.get(1)?.toDouble() ?: 0.0
                // For "1 h 5 min (30 km)" this gives 65 minutes and 30 km.
                Tramo(horas * 60 + m.groupValues[1].toDouble(), km, m.range)
            }
            .iterator()
        // Both legs draw from the same iterator: pickup takes the first loose leg left and trip
        // the next, so text order decides.
        return listOf(
            recogida ?: sueltos.takeIf { it.hasNext() }?.next(),
            viaje ?: sueltos.takeIf { it.hasNext() }?.next(),
        )
    }

    /** Grupos de [tiempoPrimero]: 1=horas, 2=minutos, 3=distancia, 4=unidad; de [suelto]: 1=distancia, 2=unidad, 3=horas, 4=minutos. */
    private fun anclado(texto: String, region: RegionProfile, tiempoPrimero: List<Regex?>, suelto: Regex): Tramo? {
        for (patron in tiempoPrimero) {
            val m = patron?.find(texto) ?: continue
            // If the distance cannot be read, the next pattern is tried, and finally the loose
            // pattern.
            return tramo(m, 1, 2, 3, 4, region) ?: continue
        }
        // The loose pattern puts distance first, so its group numbers are passed in a different
        // order.
        return suelto.find(texto)?.let { tramo(it, 3, 4, 1, 2, region) }
    }

    private fun tramo(m: MatchResult, iHoras: Int, iMin: Int, iDist: Int, iUnidad: Int, region: RegionProfile): Tramo? {
        val g = m.groupValues
        val km = NumeroRegional.distanciaEnKm(g[iDist], g[iUnidad], region) ?: return null
        // An absent hours or minutes group reads as 0. Hours 1 and minutes 20 give 80 minutes.
        val minutos = (g[iHoras].toDoubleOrNull() ?: 0.0) * 60 + (g[iMin].toDoubleOrNull() ?: 0.0)
        return Tramo(minutos, km, m.range)
    }

    private fun plataforma(texto: String): Platform =
        PALABRAS_PLATAFORMA.mapNotNull { (patron, p) -> patron.find(texto)?.let { it.range.first to p } }
            .minByOrNull { it.first }?.second ?: Platform.UBER
}
