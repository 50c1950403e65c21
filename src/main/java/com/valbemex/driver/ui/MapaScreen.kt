package com.valbemex.driver.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DeviceLocation
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.Decision

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

// Mismos colores que el semáforo y la escala de Cuándo.
private val colorVerde = Color(0xFF27F53F)
private val colorAmarillo = Color(0xFFFAFA3C)
private val colorRojo = Color(0xFFF7164B)
private val colorZona = Color(0xFFFF8A00)
private val colorConductor = Color(0xFF2196F3)
private val colorFondo = Color(0xFF1A222E)

/** Metres per degree of latitude (and of longitude at the equator). */
private const val METROS_POR_GRADO = 111_195.0

/** Punto de referencia (Ciudad de México, la región predeterminada) mientras no hay ubicación. */
private val REFERENCIA: Pair<Double, Double> = 19.4326 to -99.1332

/**
 * Mapa tab: every offer whose place is known, as a point coloured by its decision around the
 * driver's position (or a fixed reference point while there is none), the marked zones as
 * circles, and a platform filter. Drawn on a Canvas; no map tiles are fetched. [configRepository]
 * comes with MainActivityContent's call; the map reads none of its settings.
 */
@Composable
fun MapaScreen(
    historyRepository: HistoryRepository,
    zoneRepository: DangerZoneRepository,
    configRepository: DriverConfigRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var filtro by remember { mutableStateOf(FiltroPlataforma.TODAS) }
    var ubicacion by remember { mutableStateOf(DeviceLocation.mejorUbicacionDisponible(context)) }
    var buscando by remember { mutableStateOf(false) }
    // Sin posición guardada, una lectura única; sin permiso responde null enseguida.
    LaunchedEffect(Unit) {
        if (ubicacion == null && DeviceLocation.hasPermission(context)) {
            buscando = true
            DeviceLocation.requestFreshFix(context) { punto ->
                ubicacion = punto
                buscando = false
            }
        }
    }
    val centro = ubicacion ?: REFERENCIA

    val revision = HistoryRepository.revision
    val ofertas = remember(revision) { runCatching { historyRepository.loadOfferLocations() } }
    val zonas = remember { zoneRepository.loadZones() }
    val puntos = ofertas.getOrNull().orEmpty().filter { filtro.platform == null || it.platform == filtro.platform }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(Textos.get("mapa_titulo"), style = MaterialTheme.typography.titleLarge)
        Text(
            Textos.get("mapa_intro"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FiltroPlataforma.entries.forEach { opcion ->
                FilterChip(
                    selected = opcion == filtro,
                    onClick = { filtro = opcion },
                    label = { Text(opcion.platform?.name ?: Textos.get("mapa_todas")) },
                )
            }
        }
        when {
            buscando -> Text(Textos.get("mapa_buscando_ubicacion"), style = MaterialTheme.typography.bodySmall)
            ubicacion == null -> Text(
                Textos.get("mapa_sin_ubicacion"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (ofertas.isFailure) {
            Text(Textos.get("mapa_error"), color = MaterialTheme.colorScheme.error)
            return@Column
        }
        if (puntos.isEmpty()) {
            Text(Textos.get("mapa_sin_puntos"), style = MaterialTheme.typography.bodyMedium)
        }

        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            val (lat0, lng0) = centro
            val escalaLng = cos(Math.toRadians(lat0))
            // Metros al este y al norte del centro.
            fun metros(lat: Double, lng: Double) =
                ((lng - lng0) * escalaLng * METROS_POR_GRADO) to ((lat - lat0) * METROS_POR_GRADO)
            // El alcance cubre todos los puntos y zonas (al menos 1 km alrededor del centro).
            var alcance = 1_000.0
            puntos.forEach { p -> metros(p.lat, p.lng).let { (x, y) -> alcance = max(alcance, max(abs(x), abs(y))) } }
            zonas.forEach { z ->
                metros(z.lat, z.lng).let { (x, y) -> alcance = max(alcance, max(abs(x), abs(y)) + z.radiusMeters) }
            }
            val pxPorMetro = (min(size.width, size.height) / 2f) / (alcance * 1.1).toFloat()
            fun enPantalla(lat: Double, lng: Double): Offset = metros(lat, lng).let { (x, y) ->
                Offset(center.x + x.toFloat() * pxPorMetro, center.y - y.toFloat() * pxPorMetro)
            }

            drawRect(colorFondo)
            zonas.forEach { z ->
                val radio = z.radiusMeters.toFloat() * pxPorMetro
                val c = enPantalla(z.lat, z.lng)
                drawCircle(colorZona.copy(alpha = 0.2f), radio, c)
                drawCircle(colorZona, radio, c, style = Stroke(width = 2.dp.toPx()))
            }
            puntos.forEach { p ->
                val color = when (p.decision) {
                    Decision.VERDE -> colorVerde
                    Decision.AMARILLO -> colorAmarillo
                    Decision.ROJO -> colorRojo
                }
                drawCircle(color, 5.dp.toPx(), enPantalla(p.lat, p.lng))
            }
            // El conductor (o el punto de referencia) al centro.
            drawCircle(Color.White, 7.dp.toPx(), center)
            drawCircle(colorConductor, 5.dp.toPx(), center)
        }
    }
}
