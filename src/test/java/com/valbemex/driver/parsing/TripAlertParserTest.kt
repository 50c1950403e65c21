/*
 * Checks how TripAlertParser reads offer cards across regions, languages and units. Each test
 * joins its lines with newlines, cleans them with LimpiezaOcr the way OCR output is cleaned, and
 * parses them under one region. The result is then compared with an expected ParsedTripAlert, or
 * with a single field of it. The region is held by TripAlertParser itself rather than passed to
 * parse, so every test sets it just before parsing and the @After hook puts the default back.
 */
package com.valbemex.driver.parsing

import com.valbemex.driver.i18n.LimpiezaOcr
import com.valbemex.driver.i18n.RegionProfile
import com.valbemex.driver.model.Platform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Offer cards as the OCR hands them over (cleaned by LimpiezaOcr), one test per reading rule. */
class TripAlertParserTest {

    /**
     * Sets the region before parsing because parse reads the region held by TripAlertParser, not
     * an argument. It returns null when the text is not taken as an offer.
     */
    private fun leer(region: RegionProfile, vararg lineas: String): ParsedTripAlert? {
        TripAlertParser.setRegion(region)
        return TripAlertParser.parse(LimpiezaOcr.aplicar(lineas.joinToString("\n")))
    }

    /**
     * Runs after every test, so a test that switches to CO, FR or US leaves no region behind for
     * the next one.
     */
    @After
    fun regionPorDefecto() = TripAlertParser.setRegion(RegionProfile.PREDETERMINADO)

    @Test
    fun mexicanCardWithPesosAndAnchoredLegs() {
        val oferta = leer(RegionProfile.MX, "UberX", "Viaje disponible", "\$85.50 MXN",
            "A 5 min (1.2 km) de distancia", "Viaje: 15 min (8.3 km)", "Aceptar")
        // The expected fields follow the card: UberX counts as UBER, the price is 85.50, pickup is
        // 5 min and 1.2 km, and the trip is 15 min and 8.3 km.
        assertEquals(ParsedTripAlert(Platform.UBER, 85.5, 5.0, 1.2, 15.0, 8.3), oferta)
    }

    @Test
    fun englishCardUnderMexicoIsReadByTheEnglishPack() {
        // The Spanish pack also takes it for an offer ($, min, km) but reads no leg of it.
        val oferta = leer(RegionProfile.MX, "Uber", "Ride available", "\$14.20",
            "6 min away (1.9 km)", "25 min trip (12.3 km)", "Accept")
        // The region stays MX, yet all four legs are read in full, which shows the English wording
        // is still parsed under the Mexican profile.
        assertEquals(ParsedTripAlert(Platform.UBER, 14.2, 6.0, 1.9, 25.0, 12.3), oferta)
    }

    @Test
    fun regionDecidesWhetherADotIsThousandsOrCents() {
        // The same card is read under two regions. Its legs use comma decimals ("1,5 km" becomes
        // 1.5), and only the meaning of the dot in the price differs between regions.
        val tarjeta = arrayOf("DiDi", "Viaje disponible", "\$12.500", "a 4 min (1,5 km)", "Viaje 20 min (9,2 km)")
        // Under CO the dot in 12.500 separates thousands, so the price is 12500.
        assertEquals(ParsedTripAlert(Platform.DIDI, 12500.0, 4.0, 1.5, 20.0, 9.2), leer(RegionProfile.CO, *tarjeta))
        // Under MX the dot in 12.500 is a decimal point, so the price is 12.5; only the price is
        // compared here.
        assertEquals(12.5, leer(RegionProfile.MX, *tarjeta)!!.price, 0.0)
    }

    @Test
    fun commaDecimalsWithTheCurrencyAfterTheNumber() {
        // The price is written as "12,50 €": the comma is the decimal mark and the currency comes
        // after the number, which gives 12.5.
        val oferta = leer(RegionProfile.FR, "Uber", "Course disponible", "12,50 €",
            "a 4 min (1,2 km)", "Trajet 18 min (7,5 km)", "Accepter")
        assertEquals(ParsedTripAlert(Platform.UBER, 12.5, 4.0, 1.2, 18.0, 7.5), oferta)
    }

    @Test
    fun hoursPlusMinutesAndMetresOnUnlabelledLegs() {
        // "DiDi Express" is read as DIDI. "1 h 5 min" becomes 60 + 5 = 65 minutes, and 800 m
        // becomes 0.8 km. The leg lines have no label.
        val oferta = leer(RegionProfile.MX, "DiDi Express", "Viaje disponible", "\$120.00",
            "3 min (800 m)", "1 h 5 min (30 km)", "Aceptar")
        assertEquals(ParsedTripAlert(Platform.DIDI, 120.0, 3.0, 0.8, 65.0, 30.0), oferta)
    }

    @Test
    fun distanceBeforeTimeWithoutParentheses() {
        // Here the distance comes first and the time follows, split by "·" or by a space only, and
        // the parsed values are the same as with parentheses.
        val oferta = leer(RegionProfile.MX, "Uber", "Viaje disponible", "\$150.00",
            "al pasajero 1.2 km · 5 min", "viaje 8.3 km 15 min", "Aceptar")
        assertEquals(ParsedTripAlert(Platform.UBER, 150.0, 5.0, 1.2, 15.0, 8.3), oferta)
    }

    @Test
    fun milesBecomeKilometres() {
        val oferta = leer(RegionProfile.US, "Uber", "Ride available", "\$12.50",
            "Pickup 6 min (2 mi)", "Trip 25 min (10 mi)", "Accept")!!
        // Worked numbers: 2 mi × 1.609344 = 3.218688 km, and 10 mi gives 16.09344 km; the
        // comparison allows 1e-6 of error.
        assertEquals(3.218688, oferta.pickupKm, 1e-6)
        assertEquals(16.09344, oferta.tripKm, 1e-6)
    }

    @Test
    fun platformFromTheCardAndPriceFromTheAcceptButton() {
        // The card has no currency line, so the 95 comes from the "Aceptar 95" line, and the
        // platform comes from "inDrive".
        val oferta = leer(RegionProfile.MX, "inDrive", "Viaje disponible",
            "a 3 min (1 km)", "Viaje 12 min (4 km)", "Aceptar 95")
        assertEquals(ParsedTripAlert(Platform.INDRIVE, 95.0, 3.0, 1.0, 12.0, 4.0), oferta)
    }

    @Test
    fun lettersOAfterADigitAreReadAsZeros() {
        // In "$1OO" the two letter O's after the 1 are read as zeros, which gives 100.
        val oferta = leer(RegionProfile.MX, "Uber", "Viaje disponible", "\$1OO MXN",
            "a 5 min (1.2 km)", "Viaje: 15 min (8.3 km)", "Aceptar")
        assertEquals(100.0, oferta!!.price, 0.0)
    }

    @Test
    fun refusesTextThatIsNoOfferAndAnOfferWithoutPrice() {
        // This chat text has a minutes value but no offer wording, so nothing is parsed.
        assertNull(leer(RegionProfile.MX, "Hola, ya voy en camino, llego en 5 min"))
        // This is the first test's card with the price line removed; without a price the parser
        // returns null.
        assertNull(leer(RegionProfile.MX, "Uber", "Viaje disponible", "a 5 min (1.2 km)", "Viaje: 15 min (8.3 km)", "Aceptar"))
    }
}
