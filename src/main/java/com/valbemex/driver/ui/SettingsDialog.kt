/*
 * Shows a settings dialog that edits a copy of the driver configuration and reports it through
 * onSave only when the confirm button is pressed. Each numeric setting is held as raw text and is
 * parsed only at two points: for the live fuel-cost line, and when saving, where text that does
 * not parse keeps the previous config value. Country and language pickers work differently: a
 * country pick takes effect as soon as it is chosen, through RegionMenuItems, rather than waiting
 * for Save. Choosing a language bumps a counter used as a key so that its block is rebuilt and its
 * texts are read again.
 */
package com.valbemex.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valbemex.driver.i18n.RegionProfile
import com.valbemex.driver.i18n.RegionRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.DriverConfig
import com.valbemex.driver.parsing.TripAlertParser
import kotlin.text.toDoubleOrNull

/**
 * A single-line field with a decimal keyboard. It passes raw text straight to onChange and does no
 * validation, so callers must parse the text themselves and must handle input that is empty or not
 * a number.
 */
@Composable
fun NumberField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Diálogo de Ajustes: país/región, idioma, precios mínimos, rendimiento,
 * precio de combustible y minutos máximos para recoger.
 */
@Composable
fun SettingsDialog(
    config: DriverConfig,
    onDismiss: () -> Unit,
    onSave: (DriverConfig) -> Unit
) {
    // The values are kept as strings so that partial input such as "" or "12." can be typed.
    // remember has no keys, so config is read only when the dialog is first composed; if config
    // changes while the dialog is open, the edits are not reset.
    var minPricePerKm by remember { mutableStateOf(config.minPricePerKm.toString()) }
    var minPricePerHour by remember { mutableStateOf(config.minPricePerHour.toString()) }
    var fuelEfficiency by remember { mutableStateOf(config.fuelEfficiencyKmPerLiter.toString()) }
    var fuelPricePerLiter by remember { mutableStateOf(config.fuelPricePerLiter.toString()) }
    // This value is parsed with toDoubleOrNull on save, so unparsable text keeps the previous value.
    var maxPickupMinutes by remember { mutableStateOf(config.maxPickupMinutes.toString()) }

    val context = LocalContext.current
    // The repository is created once for each dialog instance, and its current perfil seeds the
    // region shown.
    val repo = remember { RegionRepository(context) }
    // The chosen region is not part of the DriverConfig copy built on save, so Save and Cancel
    // leave it as it is.
    var region by remember { mutableStateOf(repo.perfil) }
    var menuPaisAbierto by remember { mutableStateOf(false) }

    // Se incrementa al elegir un idioma para recrear el bloque de idioma.
    var recomposicion by remember { mutableStateOf(0) }
    var menuIdiomaAbierto by remember { mutableStateOf(false) }
    // Auto = sigue el idioma del sistema.
    var idiomaAuto by remember { mutableStateOf(Textos.esAutomatico(context)) }

    // Live cost per km is recomputed on every recomposition. Text that does not parse falls back
    // to the saved value. For example, a price of 24.0 and an efficiency of 12.0 give 24.0 / 12.0
    // = 2.0. An efficiency of 0 or below gives 0.0 instead of dividing.
    val kmDecimal = fuelEfficiency.toDoubleOrNull() ?: config.fuelEfficiencyKmPerLiter
    val lDecimal = fuelPricePerLiter.toDoubleOrNull() ?: config.fuelPricePerLiter
    val costoPorKm = if (kmDecimal > 0) lDecimal / kmDecimal else 0.0

    // Dismissing the dialog, by Cancel or from outside, drops the edited numbers. A country chosen
    // earlier in the same dialog stays applied, because that choice was already stored when
    // picked.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Textos.get("ajustes_titulo")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ---- País/Región.
                Text(Textos.get("ajustes_pais"), fontWeight = FontWeight.Bold)
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { menuPaisAbierto = true },
                        modifier = Modifier.fillMaxWidth()
                    ) { RegionButtonLabel(region) }
                    DropdownMenu(
                        expanded = menuPaisAbierto,
                        onDismissRequest = { menuPaisAbierto = false }
                    ) {
                        // By the time this callback runs, RegionMenuItems has already stored the
                        // choice and passed it to the parser. This code only updates the label and
                        // closes the menu.
                        RegionMenuItems(repo, region) { p ->
                            region = p
                            menuPaisAbierto = false
                        }
                    }
                }
                Text(
                    Textos.get("ajustes_pais_ayuda"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                HorizontalDivider()

                // key(recomposicion): al elegir un idioma se recrea este bloque y los
                // textos se vuelven a leer con el idioma nuevo.
                key(recomposicion) {
                    Text(Textos.get("ajustes_idioma"), fontWeight = FontWeight.Bold)
                    Box(contentAlignment = Alignment.TopStart) {
                        OutlinedButton(
                            onClick = { menuIdiomaAbierto = true },
                            modifier = Modifier.fillMaxWidth()
                        ) { IdiomaButtonLabel(idiomaAuto) }
                        DropdownMenu(
                            expanded = menuIdiomaAbierto,
                            onDismissRequest = { menuIdiomaAbierto = false }
                        ) {
                            // onFijado receives the new automatic/fixed flag. Closing the menu
                            // before bumping the key keeps the rebuilt block from reopening with
                            // menuIdiomaAbierto still true.
                            IdiomaMenuItems(context, idiomaAuto, onFijado = { a ->
                                idiomaAuto = a
                                menuIdiomaAbierto = false
                                recomposicion++  // recrea el bloque de idioma
                            })
                        }
                    }
                    Text(
                        Textos.get("ajustes_idioma_ayuda"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                HorizontalDivider()

                // ---- Precios mínimos (0 = sin mínimo). Si ambos están en 0 solo se muestra un aviso.
                val sinMinimos = (minPricePerKm.toDoubleOrNull() ?: 0.0) <= 0.0 &&
                    (minPricePerHour.toDoubleOrNull() ?: 0.0) <= 0.0
                if (sinMinimos) {
                    Text(
                        Textos.get("ajustes_sin_minimos"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The warning is placed above the fields so that it appears while both minimums
                // are non-positive and disappears once either one parses above 0.
                NumberField(Textos.get("ajustes_min_km"), minPricePerKm) { minPricePerKm = it }
                NumberField(Textos.get("ajustes_min_hora"), minPricePerHour) { minPricePerHour = it }
                Text(
                    Textos.get("ajustes_min_ayuda"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                NumberField(Textos.get("ajustes_rendimiento"), fuelEfficiency) { fuelEfficiency = it }
                NumberField(Textos.get("ajustes_gasolina"), fuelPricePerLiter) { fuelPricePerLiter = it }
                // costoPorKm is computed from the current text, so this line changes as the
                // efficiency and fuel-price fields are edited.
                Text(
                    Textos.f("ajustes_costo_gas", costoPorKm),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
                // Minutos máximos para ir a recoger.
                NumberField(Textos.get("ajustes_max_pickup"), maxPickupMinutes) { maxPickupMinutes = it }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(config.copy(
                    minPricePerKm = minPricePerKm.toDoubleOrNull() ?: config.minPricePerKm,
                    minPricePerHour = minPricePerHour.toDoubleOrNull() ?: config.minPricePerHour,
                    fuelEfficiencyKmPerLiter = fuelEfficiency.toDoubleOrNull() ?: config.fuelEfficiencyKmPerLiter,
                    fuelPricePerLiter = fuelPricePerLiter.toDoubleOrNull() ?: config.fuelPricePerLiter,
                    maxPickupMinutes = maxPickupMinutes.toDoubleOrNull() ?: config.maxPickupMinutes
                ))
            }) { Text(Textos.get("guardar")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Textos.get("cancelar")) }
        }
    )
}

/** The country button's label: the region's name and currency. */
@Composable
fun RegionButtonLabel(region: RegionProfile) {
    // The label is rebuilt from the region held in the dialog's state, so it changes as soon as a
    // menu pick assigns region.
    Text("${region.nombre} (${region.moneda})")
}

/**
 * One menu entry per supported country; choosing one persists it as a manual choice, hands it
 * to the trip-alert parser and reports it through [onElegido]. The current [region] is in bold.
 */
@Composable
fun RegionMenuItems(repo: RegionRepository, region: RegionProfile, onElegido: (RegionProfile) -> Unit) {
    RegionProfile.TODOS.forEach { perfil ->
        DropdownMenuItem(
            text = {
                Text("${perfil.nombre} (${perfil.moneda})",
                    fontWeight = if (perfil.codigo == region.codigo) FontWeight.Bold else null)
            },
            onClick = {
                repo.elegirManualmente(perfil.codigo)
                TripAlertParser.setRegion(perfil)
                onElegido(perfil)
            }
        )
    }
}

/** The language button's label: "automatic" or the chosen language's own name. */
@Composable
fun IdiomaButtonLabel(idiomaAuto: Boolean) {
    // When the language is fixed, the label looks up Textos.idioma among the IDIOMAS pairs by
    // their first element and shows the second. If no pair matches, the raw Textos.idioma value
    // itself is shown. The value is read from Textos, not passed in, so the label refreshes only
    // when it is recomposed, for example when the key block is rebuilt.
    Text(
        if (idiomaAuto) Textos.get("ajustes_idioma_auto")
        else Textos.IDIOMAS.firstOrNull { it.first == Textos.idioma }?.second ?: Textos.idioma
    )
}
