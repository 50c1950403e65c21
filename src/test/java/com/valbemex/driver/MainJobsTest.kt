package com.valbemex.driver

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.SessionLogger
import com.valbemex.driver.i18n.RegionRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.parsing.TripAlertParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/** Jobs 1, 7, 8, 10, 15 and 16, each from the start of the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var actividad: MainActivity

    /** Starts MainActivity, signed in first unless [sesion] is false. */
    private fun abrir(sesion: Boolean = true, overlay: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(overlay)
        if (sesion) SesionDePrueba.iniciar(app)
        ActivityScenario.launch(MainActivity::class.java).onActivity { actividad = it }
        compose.waitForIdle()
    }

    private fun texto(clave: String) = compose.onNodeWithText(Textos.get(clave))

    private fun siguienteActividad(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun job1_nuevoUsuarioVeLaPantallaDeEntrada() {
        abrir(sesion = false)
        texto("login_titulo").assertIsDisplayed()
        texto("login_enviar").assertIsDisplayed()
        texto("tab_zonas").assertDoesNotExist()
    }

    @Test
    fun job7_avisoDeOverlayAbreSusAjustes() {
        abrir(overlay = false)
        texto("diag_overlay_titulo").assertIsDisplayed()
        texto("diag_overlay_boton").performClick()
        val intent = siguienteActividad()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals(Uri.parse("package:${app.packageName}"), intent.data)
        texto("diag_overlay_titulo").assertDoesNotExist()
    }

    @Test
    fun job8_pestanasCambianDePantalla() {
        abrir()
        // The trial banner sits above the tabs, visible.
        compose.onNodeWithText(Textos.get("lic_banner_prueba").substringBefore("%"), substring = true)
            .assertIsDisplayed()
        texto("ranking_ajustes").assertIsDisplayed()
        for ((pestana, marca) in listOf("tab_cuando" to "cuando_intro", "tab_mapa" to "mapa_titulo",
            "tab_zonas" to "zonas_intro", "tab_diagnostico" to "diag_como_funciona", "tab_ranking" to "ranking_ajustes")) {
            texto(pestana).performScrollTo().performClick()
            texto(marca).assertIsDisplayed()
        }
        texto("zonas_intro").assertDoesNotExist()
    }

    @Test
    fun job10_ajustesSeGuardanYSeReleen() {
        abrir()
        texto("ranking_ajustes").performClick()
        // Country: persisted as a manual choice and handed to the parser.
        val antes = RegionRepository(app).perfil
        compose.onNodeWithText("${antes.nombre} (${antes.moneda})").performClick()
        compose.onNodeWithText("Colombia (COP)").performScrollTo().performClick()
        assertEquals("CO", RegionRepository(app).perfil.codigo)
        assertTrue(RegionRepository(app).esManual())
        assertEquals("CO", TripAlertParser.region.codigo)
        compose.onNodeWithText("Colombia (COP)").assertIsDisplayed()

        // Language: Italian, the dialog's texts change at once; then back to automatic.
        val sistema = Textos.idioma
        texto("ajustes_idioma_auto").performClick()
        compose.onNodeWithText("Italiano").performClick()
        assertEquals("it", Textos.idioma)
        assertFalse(Textos.esAutomatico(app))
        texto("ajustes_idioma").assertIsDisplayed()
        texto("ajustes_min_km").assertExists()
        compose.onNodeWithText("Italiano").performClick()
        texto("ajustes_idioma_auto").performClick()
        assertTrue(Textos.esAutomatico(app))
        assertEquals(sistema, Textos.idioma)
        texto("ajustes_idioma").assertIsDisplayed()

        // Minimums and fuel; the max pickup field left empty keeps its value.
        texto("ajustes_min_km").performTextReplacement("12.5")
        texto("ajustes_min_hora").performTextReplacement("150")
        texto("ajustes_rendimiento").performTextReplacement("12")
        texto("ajustes_gasolina").performTextReplacement("24")
        texto("ajustes_max_pickup").performTextReplacement("")
        compose.onNodeWithText(Textos.f("ajustes_costo_gas", 2.0)).assertExists()
        texto("guardar").performClick()
        val config = DriverConfigRepository(app).load()
        assertEquals(12.5, config.minPricePerKm, 1e-6)
        assertEquals(150.0, config.minPricePerHour, 1e-6)
        assertEquals(2.0, config.fuelCostPerKm, 1e-6)
        assertEquals(10.0, config.maxPickupMinutes, 1e-6)
        texto("ajustes_titulo").assertDoesNotExist()
    }

    @Test
    fun job15_zonasMarcadasYBorrada() {
        abrir()
        texto("tab_zonas").performScrollTo().performClick()
        // Permission denied once: a message, no dialog.
        texto("zonas_marcar").performClick()
        val peticion = shadowOf(actividad).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, peticion.requestedPermissions.single())
        actividad.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        texto("zonas_sin_permiso").assertIsDisplayed()
        texto("zonas_dialogo_titulo").assertDoesNotExist()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        marcar("Centro", 19.4326, -99.1332, 1_000L)
        marcar("Terminal", 19.4400, -99.1000, 2_000L)
        // A cleared radius can't be saved.
        texto("zonas_marcar").performClick()
        texto("zonas_radio").performTextReplacement("")
        texto("guardar").assertIsNotEnabled()
        texto("cancelar").performClick()
        val zonas = DangerZoneRepository(app).loadZones()
        assertEquals(setOf("Centro" to (19.4326 to -99.1332), "Terminal" to (19.44 to -99.1)),
            zonas.map { it.label to (it.lat to it.lng) }.toSet())

        compose.onNode(hasText(Textos.get("borrar")) and hasAnySibling(hasText("Terminal"))).performClick()
        compose.onNodeWithText("Terminal").assertDoesNotExist()
        compose.onNodeWithText("Centro").assertIsDisplayed()
        assertEquals(listOf("Centro"), DangerZoneRepository(app).loadZones().map { it.label })
    }

    /** Puts the device at (lat, lng) and marks a zone there named [nombre]. */
    private fun marcar(nombre: String, lat: Double, lng: Double, hora: Long) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lng; time = hora
        })
        texto("zonas_marcar").performClick()
        texto("zonas_nombre").performTextReplacement(nombre)
        texto("guardar").performClick()
        compose.onNodeWithText(nombre).assertIsDisplayed()
    }

    @Test
    fun job16_diagnosticoEstadosYBitacoraCompartida() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/com.valbemex.driver.capture.OfertaNotificationListener")
        abrir(overlay = false)
        texto("ahora_no").performClick()
        texto("tab_diagnostico").performScrollTo().performClick()
        compose.onNodeWithText("✅ ${Textos.get("diag_notif_ok")}").assertIsDisplayed()
        compose.onNodeWithText("⚠️ ${Textos.get("diag_overlay_no")}").performScrollTo().assertIsDisplayed()

        // No log yet: nothing to share. Once a session log exists, it is shared through the FileProvider.
        texto("diag_mandar").assertIsNotEnabled()
        if (!SessionLogger.activo) SessionLogger.iniciar(app)
        compose.waitUntil(5_000) { runCatching { texto("diag_mandar").assertIsEnabled() }.isSuccess }
        texto("diag_mandar").performScrollTo().performClick()
        val selector = siguienteActividad()
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        @Suppress("DEPRECATION")
        val envio = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        @Suppress("DEPRECATION")
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val contenido = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(contenido.contains("bitácora de sesión"))
        SessionLogger.detener("fin de la prueba")
    }

    @Test
    fun zonaConSeparadoresSeReleeYCubreSuRadioYSuHorario() {
        val repo = DangerZoneRepository(app)
        val noche = java.util.Calendar.getInstance().apply { set(2026, 0, 5, 23, 30) }.timeInMillis
        repo.addZone(com.valbemex.driver.model.DangerZone(id = "z1", label = "Terminal | norte\nsur",
            lat = 19.0, lng = -99.0, radiusMeters = 500.0, startHour = 22, endHour = 6))
        assertEquals("Terminal   norte sur", repo.loadZones().single().label)
        // ~445 m north is inside, ~556 m is not; 23:30 is inside 22-6, 12:00 is not.
        assertEquals(1, repo.matchNow(19.004, -99.0, noche).size)
        assertTrue(repo.matchNow(19.005, -99.0, noche).isEmpty())
        assertTrue(repo.matchNow(19.0, -99.0, noche - 11 * 3_600_000L - 1_800_000L).isEmpty())
    }
}
