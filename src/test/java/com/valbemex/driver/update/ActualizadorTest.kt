package com.valbemex.driver.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.stubs.ServidorActualizaciones
import com.valbemex.driver.ui.AvisoActualizacion
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
    // The default (unconfined) test dispatcher would resume the dialog's lookup, and compose the
    // AlertDialog, on the IO thread; a standard one resumes it on the main thread as the app does.
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Puts a version description in the stand-in's folder (the APK comes later) and serves it. */
    private fun publicar(versionCode: Int) {
        // Names the APK file that the download will request later; that file is only written
        // further down.
        File(tmp.root, "version.json").writeText(
            """{"versionCode":$versionCode,"versionName":"1.8.6","notas":"Mapa más rápido","apk":"valbemex.apk"}""",
        )
        ServidorActualizaciones.arrancar(tmp.root)
    }

    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    // FileProvider caches its roots statically; attaching it (as a process start does) drops the
    // roots of an earlier test's data folder.
    @Before fun proveedor() { app.contentResolver.acquireContentProviderClient("${app.packageName}.fileprovider")!!.close() }

    @After fun detener() = ServidorActualizaciones.detener()

    @Test fun avisoPidePermisoDescargaEInstala() {
        publicar(186) // installed: 185
        compose.setContent { AvisoActualizacion() }
        // The lookup runs over HTTP off the main thread, so the test polls for up to 30 s instead
        // of asserting at once.
        compose.waitUntil(30_000) { hay(Textos.f("upd_cuerpo", "1.8.6")) }
        compose.onNodeWithText("Mapa más rápido").assertExists()

        // Installs not allowed: the system's unknown-sources screen for this package.
        compose.onNodeWithText(Textos.get("upd_actualizar")).performClick()
        compose.onNodeWithText(Textos.get("upd_permiso_cuerpo")).assertExists()
        compose.onNodeWithText(Textos.get("upd_ir_ajustes")).performClick()
        val ajustes = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        // A "package:" URI makes the settings screen open for this app alone.
        assertEquals("package:${app.packageName}", ajustes.dataString)

        // Allowed, but the APK is not on the server yet: error; then it is, and the retry installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText(Textos.get("upd_actualizar")).performClick()
        // The APK file does not exist yet, so the download fails and must show the error without
        // starting any activity.
        compose.waitUntil(30_000) { hay(Textos.get("upd_error")) }
        assertNull(shadowOf(app).nextStartedActivity)
        val apk = "APK 1.8.6".toByteArray()
        File(tmp.root, "valbemex.apk").writeBytes(apk)
        compose.onNodeWithText(Textos.get("upd_actualizar")).performClick()
        // The dialog closes once the installer has been launched.
        compose.waitUntil(30_000) { !hay(Textos.get("upd_titulo")) }
        val instalador = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // Without the read grant the installer could not open the content URI.
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = instalador.data!!
        // The "actualizaciones" path of the fileprovider authority maps to
        // cacheDir/actualizaciones. The bytes there must equal what the server served.
        assertEquals("content://${app.packageName}.fileprovider/actualizaciones/${uri.lastPathSegment}", "$uri")
        assertArrayEquals(apk, File(app.cacheDir, "actualizaciones/${uri.lastPathSegment}").readBytes())
    }

    @Test fun mismaVersionNoHayAviso() {
        // The same versionCode as the installed one (185) must offer nothing.
        publicar(185)
        compose.setContent { AvisoActualizacion() }
        // The direct lookup must return null, and the composed notice must never show its title.
        assertNull(Actualizador.buscar(app))
        compose.waitForIdle()
        compose.onAllNodesWithText(Textos.get("upd_titulo")).assertCountEquals(0)
    }

    @Test fun sinServidorNoHayNovedad() {
        // Stopped even if an earlier test left the server running. An unreachable server then
        // gives null rather than throwing.
        ServidorActualizaciones.detener()
        assertNull(Actualizador.buscar(app))
    }

    @Test fun instaladorFueraDeLaCarpetaCompartidaDaFalse() {
        // filesDir is not under the shared folder, so no content URI can be made: false, and
        // nothing is started.
        assertFalse(Actualizador.abrirInstalador(app, File(app.filesDir, "valbemex.apk")))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
