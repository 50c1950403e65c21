/*
 * Drives the screen-capture service end to end under Robolectric, from pressing ▶ on Ranking to
 * the on-screen verdict, the saved history, pausing, the notice when projection stops, and reads
 * pushed by ride-app notifications. arrancarCaptura signs in, saves the thresholds the assertions
 * depend on, launches MainActivity and presses ▶; concederCaptura then answers the capture request
 * and builds the service from the START intent the app asked for. Later intents the app sends go
 * to that same service through entregarAlServicio. mostrar draws a card with tarjeta, puts it on
 * the test screen and polls DiagnosticBuffer counters until the frame has been read; semaforo then
 * finds the overlay window. DiagnosticBuffer counters are read as baselines before each step
 * rather than assumed to be zero.
 */
package com.valbemex.driver.capture

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.media.projection.MediaProjectionManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.valbemex.driver.MainActivity
import com.valbemex.driver.SesionDePrueba
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DiagnosticBuffer
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.DangerZone
import com.valbemex.driver.model.DriverConfig
import com.valbemex.driver.model.Platform
import com.valbemex.driver.stubs.PantallaDePrueba
import com.valbemex.driver.stubs.PermisoCaptura
import com.valbemex.driver.stubs.SombraPantallaVirtual
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings
import java.io.File

/** Jobs 11 (capture and verdict) and 12 (notification listener), each from the start of the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rMX-w360dp-h740dp-xhdpi", shadows = [SombraPantallaVirtual::class])
class CaptureJobsTest {
    /**
     * An empty rule launches nothing; each test opens MainActivity itself through
     * ActivityScenario, and the rule still finds that activity's Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set inside the onActivity callback in arrancarCaptura, so every helper that uses it needs
     * arrancarCaptura to have run first.
     */
    private lateinit var actividad: MainActivity
    /**
     * Null until concederCaptura builds the service; entregarAlServicio and semaforo use it with
     * !!, so they only work after capture has started.
     */
    private var servicio: ServiceController<ScreenCaptureService>? = null

    /**
     * Every way of counting fits the thresholds saved in arrancarCaptura: 185.50 over 9.5 km is
     * 19.5 per km, or 17.3 over the 10.7 km that includes the pickup, and over 18 min it is about
     * 618 per hour, or about 506 over 22 min. All of these are above 8 and 150.
     */
    private val uberVerde = listOf("UberX · Viaje disponible", "$185.50 MXN", "a 4 min (1.2 km)", "Viaje: 18 min (9.5 km)", "Efectivo · Aceptar")
    /**
     * Every way of counting falls below both thresholds: 42.00 over 12.0 km is 3.5 per km, or 3.0
     * over 14.0 km, and over 25 min it is about 101 per hour, or about 81 over 31 min.
     */
    private val didiRojo = listOf("DiDi Express · Viaje disponible", "$42.00 MXN", "a 6 min (2.0 km)", "Viaje: 25 min (12.0 km)", "Tarjeta · Aceptar")

    @After
    fun cerrar() {
        // The safe call matters because a test can fail before concederCaptura has built the
        // service.
        servicio?.destroy()
    }

    /** Signs in, opens the app, presses ▶ on Ranking and grants capture; Android runs the START. */
    private fun arrancarCaptura() {
        // Both grants happen before launch. The overlay carries the verdict, and the notification
        // permission covers the notices that proyeccionDetenidaAvisaYSuToqueVuelveAPedirCaptura
        // reads later.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With a session in place, the app opens past sign-in and the ▶ control on Ranking is
        // reachable.
        SesionDePrueba.iniciar(app)
        // The assertions build their expected texts from these values: 150 and 8.0 in the green
        // verdict, and 10 in the pickup verdict.
        DriverConfigRepository(app).save(DriverConfig(minPricePerKm = 8.0, minPricePerHour = 150.0, maxPickupMinutes = 10.0))
        ActivityScenario.launch(MainActivity::class.java).onActivity { actividad = it }
        compose.onNodeWithText("▶").performClick()
        concederCaptura()
    }

    /** Answers MainActivity's capture request with a granted token and starts the service it asks for. */
    private fun concederCaptura() {
        // Takes the request MainActivity recorded. The next line checks that it is the system's
        // MediaProjection consent intent by comparing components with the intent the manager
        // creates.
        val pedido = shadowOf(actividad).nextStartedActivityForResult
        assertEquals((app.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent().component, pedido.intent.component)
        // Delivers the granted result to the activity. Its handler is expected to call
        // startService, and Robolectric only records that call, so the next line reads it back.
        shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, PermisoCaptura.concedido())
        val inicio = shadowOf(app).nextStartedService
        assertEquals("com.valbemex.driver.capture.START", inicio.action)
        // Robolectric does not run recorded service starts, so the service is built from the START
        // intent with startId 1. entregarAlServicio uses 2 for the later deliveries.
        servicio = Robolectric.buildService(ScreenCaptureService::class.java, inicio).create().startCommand(0, 1)
        assertTrue(ScreenCaptureStatus.activa)
        // ControlPanelCard re-reads the status every 500 ms.
        compose.mainClock.advanceTimeBy(1000)
    }

    /** What Android does with an Intent the app passed to startService. */
    private fun entregarAlServicio() {
        // Pops the most recent startService intent the app recorded and hands it to the running
        // service, as Android would.
        servicio!!.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    /** An offer card as a ride app draws it, black text on white. */
    private fun tarjeta(lineas: List<String>): File {
        // The size matches the configured screen: 360×740 dp at xhdpi (2 px per dp) is 720×1480
        // px.
        val imagen = Bitmap.createBitmap(720, 1480, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(imagen)
        lienzo.drawColor(Color.WHITE)
        val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f }
        // The baselines run down from y = 700 in 64 px steps, so a five-line card ends at y = 956,
        // about two thirds of the way down.
        lineas.forEachIndexed { i, linea -> lienzo.drawText(linea, 40f, 700f + i * 64f, pincel) }
        // The image is saved as a temporary PNG and deleted when the JVM exits. PNG is lossless,
        // so the quality value of 100 has no effect.
        return File.createTempFile("pantalla-", ".png").apply {
            outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            deleteOnExit()
        }
    }

    /**
     * Checks the condition first and returns as soon as it holds. Otherwise each pass runs pending
     * main-looper work and sleeps 50 ms so that background reading can progress. It fails with
     * "tiempo agotado" once the limit (90 s by default) has passed.
     */
    private fun esperar(segundos: Int = 90, condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + segundos * 1000L
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "tiempo agotado" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** Shows [lineas] on the screen and waits until the service has read the frame. */
    private fun mostrar(lineas: List<String>) {
        // A frame counts as read when it ends in any of three outcomes: a verdict, a read with no
        // offer, or a semantic duplicate. The baseline is taken before the card is shown.
        val leidas = DiagnosticBuffer.veredictosCount + DiagnosticBuffer.lecturasSinOfertaCount + DiagnosticBuffer.duplicadosSemanticosCount
        assertEquals(1, PantallaDePrueba.mostrar(tarjeta(lineas)))
        esperar { DiagnosticBuffer.veredictosCount + DiagnosticBuffer.lecturasSinOfertaCount + DiagnosticBuffer.duplicadosSemanticosCount > leidas }
    }

    /** The overlay window on screen, if any. */
    private fun semaforo(): ViewGroup? =
        Shadow.extract<ShadowWindowManagerImpl>(servicio!!.get().getSystemService(Context.WINDOW_SERVICE)).views
            .lastOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY } as ViewGroup?

    private fun textos(v: ViewGroup) = (0 until v.childCount).map { (v.getChildAt(it) as TextView).text.toString() }
    /**
     * Expects a GradientDrawable with a solid color set. The !! fails if the background has no
     * solid color.
     */
    private fun color(v: View) = (v.background as GradientDrawable).color!!.defaultColor

    @Test
    fun ofertasLeidasDanSemaforoYElToqueGuardaElViaje() {
        // This test runs three screens in a row on one service: a green offer that is tapped, an
        // idle screen, and a red offer.
        arrancarCaptura()
        mostrar(uberVerde)
        val verde = semaforo()!!
        // 0xFF27F53F is too large for Int, so Kotlin types it as Long; toInt keeps the ARGB bits
        // so it can be compared with defaultColor.
        assertEquals(0xFF27F53F.toInt(), color(verde))
        // Child 1 holds the verdict text. The per-km threshold is formatted with %.1f in the
        // test's default locale, so the expected decimal mark follows that locale.
        assertTrue(textos(verde)[1].endsWith(Textos.f("veredicto_verde", "150", "%.1f".format(8.0))))
        // Tapping the overlay closes it and counts the trip as accepted. single fails unless
        // exactly one UBER row exists for the day.
        verde.performClick()
        assertEquals(null, semaforo())
        val dia = HistoryRepository(app).loadDayStats()
        assertEquals(1, dia.single { it.platform == Platform.UBER }.aceptados)

        val sinOferta = DiagnosticBuffer.lecturasSinOfertaCount
        mostrar(listOf("Estás conectado", "Buscando viajes cerca de ti"))
        // A screen with no offer card must add exactly one no-offer read.
        assertEquals(sinOferta + 1, DiagnosticBuffer.lecturasSinOfertaCount)

        mostrar(didiRojo)
        val rojo = semaforo()!!
        assertEquals(0xFFF7164B.toInt(), color(rojo))
        assertTrue(textos(rojo)[1].endsWith(Textos.get("veredicto_rojo_ambos")))
        // The red offer was never tapped, yet DiDi appears in the day stats, so a shown offer is
        // enough to add a platform.
        assertEquals(setOf(Platform.UBER, Platform.DIDI), HistoryRepository(app).loadDayStats().map { it.platform }.toSet())
    }

    @Test
    fun enPausaNoSeLeeNingunFotograma() {
        arrancarCaptura()
        // The app sends the pause as a service intent, which does nothing until entregarAlServicio
        // delivers it.
        compose.onNodeWithText("⏹").performClick()
        entregarAlServicio()
        assertTrue(ScreenCaptureStatus.pausada)
        val frames = DiagnosticBuffer.framesProcesadosCount
        // mostrar is not used here because it would wait for a read that must not happen. Instead,
        // a fixed 500 ms wait and a looper idle give a frame the chance to be processed, and the
        // count must stay the same.
        PantallaDePrueba.mostrar(tarjeta(uberVerde))
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(frames, DiagnosticBuffer.framesProcesadosCount)

        compose.onNodeWithText("▶").performClick()
        entregarAlServicio()
        assertFalse(ScreenCaptureStatus.pausada)
        mostrar(uberVerde)
        // After resuming, one shown card gives exactly one processed frame.
        assertEquals(frames + 1, DiagnosticBuffer.framesProcesadosCount)
    }

    @Test
    fun ofertaDentroDeZonaActivaOConRecogidaLargaSaleRoja() {
        arrancarCaptura()
        // The pickup takes 14 min against the saved maximum of 10, and the whole verdict line must
        // match the pickup text.
        mostrar(listOf("UberX · Viaje disponible", "$185.50 MXN", "a 14 min (4.2 km)", "Viaje: 18 min (9.5 km)", "Aceptar"))
        assertEquals(Textos.f("veredicto_pickup", "14", "10"), textos(semaforo()!!)[1])

        // The zone assertion must hold at whatever hour the test runs, so a window from hour 0 to
        // hour 0 is taken as active all day.
        DangerZoneRepository(app).addZone(DangerZone(id = "z1", label = "Centro", lat = 19.4326, lng = -99.1332, startHour = 0, endHour = 0))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is about 0.0004° north and 0.0002° east of the zone centre, roughly 44 m and 21
        // m, so about 49 m away. The time is set to now, so the fix carries a current timestamp.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 19.4330; longitude = -99.1330; time = System.currentTimeMillis()
        })
        mostrar(uberVerde)
        val rojo = semaforo()!!
        assertEquals(0xFFF7164B.toInt(), color(rojo))
        // After the verdict line come the zone text and the zone's label with a pin.
        assertEquals(listOf(Textos.get("veredicto_zona"), "📍 Centro"), textos(rojo).drop(1))
    }

    @Test
    fun proyeccionDetenidaAvisaYSuToqueVuelveAPedirCaptura() {
        arrancarCaptura()
        // Stops the projection that was granted. Idling the looper lets the service's stop
        // callback run before the checks.
        PermisoCaptura.detenerTodo()
        ShadowLooper.idleMainLooper()
        assertFalse(ScreenCaptureStatus.activa)
        val aviso = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single { shadowOf(it).contentTitle == Textos.get("aviso_detenido_titulo") }
        // Fires the notice's PendingIntent. The activity it starts is recorded, and the next lines
        // read it back.
        aviso.contentIntent.send()
        val reabrir = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reabrir.component!!.className)
        assertTrue(reabrir.getBooleanExtra("com.valbemex.driver.REACTIVAR_CAPTURA", false))
        // The intent goes to the existing activity through onNewIntent. The REACTIVAR_CAPTURA
        // extra must make MainActivity ask for capture again, which concederCaptura then answers.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(actividad, reabrir)
        concederCaptura()
    }

    @Test
    fun notificacionDeAppDeViajesEmpujaUnaLectura() {
        arrancarCaptura()
        // A card is read first, so the read pushed by the notification sees the same screen.
        mostrar(uberVerde)
        val escucha = Robolectric.buildService(OfertaNotificationListener::class.java).create().get()
        val total = DiagnosticBuffer.notifTotalCount
        val objetivo = DiagnosticBuffer.notifObjetivoCount
        val empujes = DiagnosticBuffer.framesPorEmpujeCount
        val duplicados = DiagnosticBuffer.duplicadosSemanticosCount
        // A WhatsApp notification counts only toward the total. The Uber driver notification also
        // counts as a target and pushes one frame.
        escucha.onNotificationPosted(notificacion("com.whatsapp"))
        escucha.onNotificationPosted(notificacion("com.ubercab.driver"))
        // The pushed read is of the screen already read: the same card, a semantic duplicate.
        esperar { DiagnosticBuffer.duplicadosSemanticosCount > duplicados }
        assertEquals(total + 2, DiagnosticBuffer.notifTotalCount)
        assertEquals(objetivo + 1, DiagnosticBuffer.notifObjetivoCount)
        assertEquals("com.ubercab.driver", DiagnosticBuffer.ultimaAppNotif)
        assertEquals(empujes + 1, DiagnosticBuffer.framesPorEmpujeCount)
    }

    /**
     * Only the package differs between the two posts. The id is 1, the tag and group key are null,
     * uid, pid and post time are 0, and the notification is empty on channel "c".
     */
    private fun notificacion(paquete: String) = android.service.notification.StatusBarNotification(
        paquete, paquete, 1, null, 0, 0,
        android.app.Notification.Builder(app, "c").build(), android.os.Process.myUserHandle(), null, 0L
    )
}
