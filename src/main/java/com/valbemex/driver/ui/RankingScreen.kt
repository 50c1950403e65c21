package com.valbemex.driver.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager
import com.valbemex.driver.model.PlatformDayStats

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Ranking tab: the control panel on top, the settings and referral buttons, and the platforms
 * ranked by average net per hour within the chosen [Ventana], followed by the day-by-day and
 * month-by-month winners of that same period.
 */
@Composable
fun RankingScreen(
    historyRepository: HistoryRepository,
    configRepository: DriverConfigRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val licencia = remember { LicenseManager(context.applicationContext) }
    // "Desde siempre" de entrada: el ranking es "según todo lo que te ofrecen".
    var ventana by remember { mutableStateOf(Ventana.TODO) }
    var mostrarAjustes by remember { mutableStateOf(false) }
    var mostrarInvita by remember { mutableStateOf(false) }

    // Se relee cada vez que el historial cambia (cada escritura sube la revisión).
    val revision = HistoryRepository.revision
    val dias = remember(revision) { historyRepository.loadDayStats() }
    val enVentana = remember(dias, ventana) {
        val desde = inicioVentana(ventana)
        dias.filter { it.dayStart >= desde }
    }
    val ranking = remember(enVentana) { agregar(enVentana) }
    val porDia = remember(enVentana) { ganadores(enVentana, "EEE d MMM yyyy") { it } }
    val porMes = remember(enVentana) { ganadores(enVentana, "MMMM yyyy", ::inicioDelMes) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ControlPanelCard()

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { mostrarAjustes = true }) { Text(Textos.get("ranking_ajustes")) }
            TextButton(onClick = { mostrarInvita = true }) { Text(Textos.get("ranking_invita")) }
        }
        Text(Textos.get("ranking_titulo"), style = MaterialTheme.typography.titleLarge)
        Text(
            Textos.get("ranking_sub"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        if (dias.isEmpty()) {
            // Historial vacío: no hay periodo que elegir todavía.
            Text(Textos.get("ranking_sin_datos"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(Textos.get("ranking_sin_datos_sub"), style = MaterialTheme.typography.bodyMedium)
            return@Column
        }

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Ventana.entries.forEach { opcion ->
                FilterChip(
                    selected = opcion == ventana,
                    onClick = { ventana = opcion },
                    label = { Text(opcion.etiqueta) },
                )
            }
        }

        if (enVentana.isEmpty()) {
            Text(Textos.get("ranking_sin_periodo"), style = MaterialTheme.typography.bodyMedium)
            return@Column
        }

        ranking.forEachIndexed { indice, agg -> TarjetaPlataforma(indice + 1, agg) }

        Text(Textos.get("ranking_dia_a_dia"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(Textos.get("ranking_dia_a_dia_sub"), style = MaterialTheme.typography.bodySmall)
        porDia.forEach { FilaGanador(it) }

        Text(Textos.get("ranking_mes_a_mes"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(Textos.get("ranking_mes_a_mes_sub"), style = MaterialTheme.typography.bodySmall)
        porMes.forEach { FilaGanador(it) }
    }

    if (mostrarAjustes) {
        SettingsDialog(
            config = configRepository.load(),
            onDismiss = { mostrarAjustes = false },
            onSave = { nueva ->
                configRepository.save(nueva)
                mostrarAjustes = false
            },
        )
    }
    if (mostrarInvita) {
        ReferidosDialog(licencia, onCerrar = { mostrarInvita = false })
    }
}

/** One ranked platform: place, average per hour, colour split and volume. */
@Composable
private fun TarjetaPlataforma(puesto: Int, agg: AggPlataforma) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("$puesto. ${agg.platform.name}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(Textos.f("cuando_detalle_promedio", agg.promedioPorHora), fontWeight = FontWeight.Bold)
            }
            Text(
                Textos.f("ranking_calidad", agg.pctVerdes, agg.pctAmarillos, agg.pctRojos),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                Textos.f("ranking_volumen", agg.totalOfertas, agg.aceptados),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A period's row: its label, the winning platform (or a dash) and its average per hour. */
@Composable
private fun FilaGanador(g: GanadorPeriodo) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(g.etiqueta, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(g.ganador?.let { "🏆 ${it.name}" } ?: "—", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (g.ganador != null) {
            Text(Textos.f("cuando_detalle_promedio", g.promedioPorHora), style = MaterialTheme.typography.bodySmall)
        }
    }
}

private const val DIA_MS = 86_400_000L

/**
 * First local day start inside [ventana]: today for HOY, and dias - 1 days before it otherwise.
 * Counted in Long, so TODO's Int.MAX_VALUE days reaches far before any stored day.
 */
private fun inicioVentana(ventana: Ventana): Long =
    inicioDelDia(System.currentTimeMillis()) - (ventana.dias - 1L) * DIA_MS

private fun inicioDelDia(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

private fun inicioDelMes(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = inicioDelDia(millis)
    set(Calendar.DAY_OF_MONTH, 1)
}.timeInMillis

/** Sums the days of each platform into one [AggPlataforma], best average per hour first. */
private fun agregar(stats: List<PlatformDayStats>): List<AggPlataforma> =
    stats.groupBy { it.platform }.map { (plataforma, filas) ->
        AggPlataforma(plataforma).apply {
            filas.forEach { s ->
                verdes += s.verdes
                amarillos += s.amarillos
                rojos += s.rojos
                aceptados += s.aceptados
                sumaPricePerHour += s.sumaPricePerHour
            }
        }
    }.sortedByDescending { it.promedioPorHora }

/**
 * One [GanadorPeriodo] per period ([periodo] maps a day start to its period's start), newest
 * first. Only platforms with offers compete; a period with taken trips but no offer has no winner.
 */
private fun ganadores(
    stats: List<PlatformDayStats>,
    formato: String,
    periodo: (Long) -> Long,
): List<GanadorPeriodo> {
    val fecha = SimpleDateFormat(formato, Locale(Textos.idioma))
    return stats.groupBy { periodo(it.dayStart) }.entries
        .sortedByDescending { it.key }
        .map { (inicio, filas) ->
            val conOfertas = agregar(filas).filter { it.totalOfertas > 0 }
            val mejor = conOfertas.firstOrNull()
            GanadorPeriodo(fecha.format(Date(inicio)), mejor?.platform, mejor?.promedioPorHora ?: 0.0, conOfertas.size)
        }
}
