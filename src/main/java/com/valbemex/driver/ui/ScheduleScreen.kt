/*
 * Draws a weekly heat map for one chosen platform, with rows for hours 0 to 23 and columns for ISO
 * days 1 to 7, colored by how good and bad offers balanced in each hour. ScheduleScreen reloads
 * hour stats from the repository only when the shared revision value changes. It then filters them
 * by the segmented selector's platform into a map keyed by (day, hour), and colorCelda turns each
 * entry into a cell color. Tapping a cell with offers stores its key in selection state, which
 * opens a detail dialog until it is dismissed. The legend reuses the same color constants, so its
 * swatches match the cells.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.PlatformHourStats

/** Orden de columnas (de izquierda a derecha), según los días ISO 1..7. */
private val DIAS_ISO = listOf(1, 2, 3, 4, 5, 6, 7)

/**
 * Maps ISO day numbers to localized short labels; any value outside 1..6, including 0 or 8, falls
 * through to the Sunday label.
 */
private fun etiquetaDia(iso: Int): String = when (iso) {
    1 -> Textos["dia_lun"]
    2 -> Textos["dia_mar"]
    3 -> Textos["dia_mie"]
    4 -> Textos["dia_jue"]
    5 -> Textos["dia_vie"]
    6 -> Textos["dia_sab"]
    else -> Textos["dia_dom"]
}

// Escala de color por celda: rojo = mala, amarillo = regular/neutra, verde = buena.
private val colorVerde = Color(0xFF27F53F)
private val colorAmarillo = Color(0xFFFAFA3C)
private val colorRojo = Color(0xFFF7164B)
/**
 * Used for cells whose stats are null or have zero offers, and also shown as a legend swatch.
 */
private val colorVacio = Color(0xFF1A222E)   // hora sin datos (todavía)

/**
 * Gradiente amarillo→verde (si la mayoría son buenas) o amarillo→rojo (si la mayoría son
 * malas), según la intensidad = (verdes - rojos) / total. Con intensidad 0 (sin sesgo)
 * queda amarillo (neutro); sin datos queda [colorVacio].
 */
private fun colorCelda(stats: PlatformHourStats?): Color {
    // Returning here before the division means a zero total can never reach it.
    if (stats == null || stats.totalOfertas == 0) return colorVacio
    // Example: 10 offers with 6 green and 2 red give 0.4, so the color lies 40% of the way from
    // yellow to green; 2 green and 6 red give -0.4, 40% toward red. Offers counted in the total
    // but in neither group pull the value toward zero.
    val intensidad = (stats.verdes - stats.rojos).toFloat() / stats.totalOfertas
    // Zero intensity takes this branch, and lerp at fraction 0 returns exactly yellow.
    return if (intensidad >= 0f) lerp(colorAmarillo, colorVerde, intensidad)
    else lerp(colorAmarillo, colorRojo, -intensidad)
}

/**
 * Mapa de calor "Cuándo conviene trabajar": una celda por hora de cada día de la
 * semana (filas = horas 00-23, columnas = días L-D). Color por "buenas vs malas" de las
 * ofertas vistas en esa hora. Tocar una celda con datos muestra el detalle.
 */
@Composable
fun ScheduleScreen(historyRepository: HistoryRepository) {
    // Defaults to UBER, and because it is only remembered it resets whenever the screen leaves
    // composition.
    var plataforma by remember { mutableStateOf(Platform.UBER) }
    // Used as the remember key below, so loadHourStats runs again only when this value differs
    // from the previous composition; otherwise the cached list is reused.
    val revision = HistoryRepository.revision
    val stats = remember(revision) { historyRepository.loadHourStats() }
    // The key is Pair(dayOfWeek, hourOfDay), matching the iso to hora lookups below, so entries
    // outside days 1..7 or hours 0..23 are never drawn. If two entries share a key, associateBy
    // keeps the last one.
    val porPlataforma = remember(stats, plataforma) {
        stats.filter { it.platform == plataforma }.associateBy { it.dayOfWeek to it.hourOfDay }
    }
    // Holds the (ISO day, hour) of the tapped cell; null means no dialog is shown.
    var seleccion by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    Column(
        modifier = Modifier.padding(16.dp).fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(Textos["cuando_titulo"], style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            Textos["cuando_intro"],
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Labels come from each enum constant's name; tapping a button only replaces plataforma,
        // which recomputes porPlataforma.
        SingleChoiceSegmented(
            opciones = listOf(Platform.UBER, Platform.DIDI, Platform.INDRIVE),
            etiqueta = { it.name },
            seleccionado = plataforma,
            onSeleccion = { plataforma = it },
        )

        // Checks the unfiltered list, so a platform with no data of its own still gets a grid of
        // empty cells. return@Column leaves only the column lambda, skipping the header, grid,
        // legend and dialog.
        if (stats.isEmpty()) {
            Text(Textos["cuando_vacio"], style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 24.dp))
            return@Column
        }

        // Cabecera con días de la semana.
        Row(modifier = Modifier.fillMaxWidth()) {
            // Same 30dp width as the hour labels in the grid rows, so each day header sits over
            // its column.
            Spacer(Modifier.width(30.dp))
            DIAS_ISO.forEach { iso ->
                Text(
                    etiquetaDia(iso),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Grilla de horas x días.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            // One row per hour 0..23; the weight(1f) cells share the row width the same way the
            // header labels do.
            items(24) { hora ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Pads single digits, so hour 7 prints as "07".
                    Text(
                        String.format("%02d", hora),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.width(30.dp),
                    )
                    DIAS_ISO.forEach { iso ->
                        val celda = porPlataforma[iso to hora]
                        // Mirrors the guard in colorCelda, so only cells that are not drawn in the
                        // empty color respond to taps.
                        val conDatos = celda != null && celda.totalOfertas > 0
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(1.dp)
                                .height(22.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(colorCelda(celda))
                                .then(
                                    if (conDatos) Modifier.clickableSinRipple { seleccion = iso to hora }
                                    else Modifier
                                ),
                        )
                    }
                }
            }
        }

        // Leyenda de colores.
        Leyenda()

        // Detalle de la celda tocada.
        val sel = seleccion
        if (sel != null) {
            val (iso, hora) = sel
            // The lookup uses the platform selected now. If it has no entry for the stored key,
            // nothing is drawn but seleccion stays set, and the dialog returns when a platform
            // with that entry is chosen again.
            val celda = porPlataforma[iso to hora]
            if (celda != null) {
                // Both dismissing and pressing OK clear seleccion, which removes the dialog on the
                // next composition.
                AlertDialog(
                    onDismissRequest = { seleccion = null },
                    confirmButton = { TextButton(onClick = { seleccion = null }) { Text("OK") } },
                    title = { Text(String.format("${etiquetaDia(iso)} · %02d:00", hora)) },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Each line passes one stat value into a localized format string; the
                            // percentages and the average come from PlatformHourStats as is.
                            Text(Textos.f("cuando_detalle_ofertas", celda.totalOfertas))
                            Text(Textos.f("cuando_detalle_verdes", celda.porcentajeVerdes))
                            Text(Textos.f("cuando_detalle_rojos", celda.porcentajeRojos))
                            Text(Textos.f("cuando_detalle_promedio", celda.promedioPorHora))
                        }
                    },
                )
            }
        }
    }
}

/**
 * Shows the two ends and the midpoint of the gradient plus the empty color; actual cells may be
 * any blend between them.
 */
@Composable
private fun Leyenda() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LeyendaPunto(colorRojo, Textos["cuando_leyenda_malo"])
        LeyendaPunto(colorAmarillo, Textos["cuando_leyenda_regular"])
        LeyendaPunto(colorVerde, Textos["cuando_leyenda_bueno"])
        LeyendaPunto(colorVacio, Textos["cuando_leyenda_sin_datos"])
    }
}

/**
 * A 10dp rounded swatch followed by its label.
 */
@Composable
private fun LeyendaPunto(color: Color, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(color),
        )
        Spacer(Modifier.width(4.dp))
        Text(texto, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Stateless selector: the caller owns the selected value and updates it through onSeleccion.
 * Buttons share the width equally, and the one equal (==) to seleccionado gets a primary-tinted
 * container at 18% alpha.
 */
@Composable
private fun <T> SingleChoiceSegmented(opciones: List<T>, etiqueta: (T) -> String, seleccionado: T, onSeleccion: (T) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth()) {
        opciones.forEach { opcion ->
            val elegido = opcion == seleccionado
            OutlinedButton(
                onClick = { onSeleccion(opcion) },
                modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                colors = if (elegido) {
                    ButtonDefaults.outlinedButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                    )
                } else ButtonDefaults.outlinedButtonColors(),
            ) { Text(etiqueta(opcion), fontSize = 12.sp) }
        }
    }
}

/** Clickable sin el efecto ripple/indicación. */
private fun Modifier.clickableSinRipple(onClick: () -> Unit): Modifier = composed {
    // composed lets remember run inside this modifier factory, so each call site keeps one
    // interaction source across recompositions. Passing indication = null removes the ripple while
    // clicks still work.
    val fuente = remember { MutableInteractionSource() }
    this.then(Modifier.clickable(interactionSource = fuente, indication = null, onClick = onClick))
}
