package com.valbemex.driver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.valbemex.driver.capture.ScreenCaptureRequester
import com.valbemex.driver.capture.ScreenCaptureService
import com.valbemex.driver.capture.ScreenCaptureStatus
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.RegionRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager
import com.valbemex.driver.parsing.TripAlertParser

/**
 * Pantalla principal.
 *
 * Pide a Android el permiso de grabación de pantalla (MediaProjection) y,
 * si el conductor acepta, arranca el servicio de captura en primer plano.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; lanzarSolicitudCaptura checks isInitialized before reading it, so an
     * early capture request is not blocked by the license.
     */
    internal lateinit var licencia: LicenseManager

    /**
     * Lazy because system services cannot be fetched while fields initialise, before the Activity
     * has a context.
     */
    private val mediaProjectionManager: MediaProjectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /** Se dispara cuando el conductor responde el diálogo de Android. */
    private val screenCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // The action and the extra keys "resultCode" and "data" must match what
                // ScreenCaptureService reads.
                val iniciar = Intent(this, ScreenCaptureService::class.java).apply {
                    action = "com.valbemex.driver.capture.START"
                    putExtra("resultCode", result.resultCode)
                    putExtra("data", result.data)
                }
                // On Android 8+ this starts a foreground service; on older versions ContextCompat
                // falls back to startService.
                ContextCompat.startForegroundService(this, iniciar)
            } else {
                // Reached when the user cancels or no data comes back, so the status shows why
                // capture is off.
                ScreenCaptureStatus.marcarInactiva(Textos.get("aviso_cancelaste"))
            }
        }

    /** Permiso POST_NOTIFICATIONS de Android 13 o superior; la respuesta se ignora. */
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pantalla a borde a borde, respetando las barras del sistema.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)

        // Must run before atenderPeticionDeReactivar below, because a reactivation request can
        // already reach Textos through marcarInactiva.
        Textos.inicializar(applicationContext)
        // Created before the hook and the reactivation check below, so the license gate applies to
        // them.
        licencia = LicenseManager(applicationContext)

        // Cuando se pide desde fuera, reabrir el diálogo de captura.
        ScreenCaptureRequester.onRequest = { lanzarSolicitudCaptura() }
        // Covers a cold start; onNewIntent covers an Activity that is already open.
        atenderPeticionDeReactivar(intent)

        // Pedir el permiso de notificaciones en Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Only asked when not yet granted; a denial changes nothing here.
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Indicar al analizador el perfil de región guardado.
        TripAlertParser.setRegion(RegionRepository(applicationContext).perfil)

        val configRepo = DriverConfigRepository(applicationContext)
        val historyRepo = HistoryRepository(applicationContext)
        val dangerZoneRepo = DangerZoneRepository(applicationContext)

        setContent {
            val esquemaOscuro = darkColorScheme(
                primary = Color(0xFFFD9153),
                onPrimary = Color(0xFF2B1000),
                secondary = Color(0xFF7C4DFF),
                background = Color(0xFF0A0E14),
                onBackground = Color(0xFFE7ECF2),
                surface = Color(0xFF121821),
                onSurface = Color(0xFFE7ECF2),
                surfaceVariant = Color(0xFF1A222E),
                onSurfaceVariant = Color(0xFFA7B2C0),
            )
            MaterialTheme(colorScheme = esquemaOscuro) {
                // MainActivityOnCreateContent yields a composable lambda, which the trailing ()
                // invokes.
                MainActivityOnCreateContent(this@MainActivity, historyRepo, configRepo, dangerZoneRepo)()
            }
        }
    }

    /**
     * Tries this app's own overlay settings page first, then the generic list; if both fail,
     * nothing happens.
     */
    internal fun pedirPermisoOverlay() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            } catch (_: Exception) {}
        }
    }

    /**
     * Si la Activity ya está abierta, atiende en el nuevo Intent la
     * petición de reactivar la captura.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this Intent instead of the launch one.
        setIntent(intent)
        atenderPeticionDeReactivar(intent)
    }

    private fun atenderPeticionDeReactivar(intent: Intent?) {
        // A null Intent or a missing extra counts as false.
        val pedir = intent?.getBooleanExtra("com.valbemex.driver.REACTIVAR_CAPTURA", false) ?: false
        if (pedir) {
            // Removed so a later pass over the same Intent object does not reopen the dialog.
            intent?.removeExtra("com.valbemex.driver.REACTIVAR_CAPTURA")
            lanzarSolicitudCaptura()
        }
    }

    /**
     * Lanza el diálogo de Android para conceder el permiso de captura.
     * Solo se bloquea si la licencia ya está cargada y no da acceso.
     */
    private fun lanzarSolicitudCaptura() {
        // Si la licencia todavía no se cargó en memoria, se deja abrir el diálogo.
        val bloqueadoPorLicencia =
            ::licencia.isInitialized && !licencia.estado().tieneAcceso
        // Returns silently, without updating ScreenCaptureStatus.
        if (bloqueadoPorLicencia) return
        try {
            val intent = mediaProjectionManager.createScreenCaptureIntent()
            screenCaptureLauncher.launch(intent)
        } catch (e: Exception) {
            // An exception without a message fills the text with an empty string.
            ScreenCaptureStatus.marcarInactiva(
                Textos.f("error_dialogo_captura", e.message ?: "")
            )
        }
    }

}

@Composable
internal fun LicenciaBanner(estado: LicenseManager.Estado) {
    val texto: String
    val color: Color
    // Any state other than Prueba or Gracia shows no banner at all.
    when (estado) {
        is LicenseManager.Estado.Prueba -> {
            // One day or fewer, including zero or negative, uses the singular text; larger counts
            // are formatted in.
            texto = if (estado.diasRestantes <= 1) Textos.get("lic_banner_prueba_1")
                    else Textos.f("lic_banner_prueba", estado.diasRestantes)
            color = Color(0xFFFD9153)
        }
        is LicenseManager.Estado.Gracia -> {
            texto = Textos.get("lic_banner_gracia")
            color = Color(0xFFF6C324)
        }
        else -> return
    }
    // The background uses the same color at 16% alpha, behind the text drawn in full color.
    Surface(modifier = Modifier.fillMaxWidth(), color = color.copy(alpha = 0.16f)) {
        Text(
            text = texto,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
