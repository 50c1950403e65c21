/*
 * Shows the user's own danger zones as a list. It lets them add a zone centred on the device's
 * last known location and delete any zone. The list lives in one MutableState that ZonesScreen
 * fills from the repository. Every add or delete writes to the repository first and then reloads
 * the whole list into that state, so the screen shows what the repository returns. Adding runs in
 * order: permission check or request, last known fix, then a pending centre that opens the dialog,
 * whose save hands the new zone back for storage.
 */
package com.valbemex.driver.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DeviceLocation
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.DangerZone
import java.util.UUID

/** Resumen legible del radio y horario de una zona. */
private fun resumenHorario(z: DangerZone): String {
    // A zone counts as all day when it starts at 0 and ends at 24 or 0. So 0-24, which the dialog
    // stores for the all-day switch, and 0-0 both get the all-day text, while 0-23 gets a range.
    val franja = if (z.startHour == 0 && (z.endHour == 24 || z.endHour == 0)) {
        Textos.get("zonas_horario_todo")
    } else {
        // The end hour is taken modulo 24, so a 22-24 zone is shown with hours 22 and 0. An
        // overnight 22-6 zone keeps 22 and 6 unchanged.
        Textos.f("zonas_horario_franja", z.startHour, z.endHour % 24)
    }
    // The radius is truncated toward zero, not rounded, so 800.9 metres is shown as 800.
    return Textos.f("zonas_horario", z.radiusMeters.toInt(), franja)
}

/** Pantalla de zonas propias: lista, agregar y eliminar. */
@Composable
fun ZonesScreen(zoneRepository: DangerZoneRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The list is loaded from the repository only when this composable first enters composition.
    // Later changes appear only because add and delete assign a freshly loaded list to this same
    // state object.
    val zonasEstado = remember { mutableStateOf(zoneRepository.loadZones()) }
    // This delegates to zonasEstado, so assignments here and the list items' writes through
    // zonasEstado.value update one shared state.
    var zonas by zonasEstado
    // Punto pendiente a nombrar/guardar (lat, lon).
    var centroPendiente by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Holds the error text shown under the button; null hides it.
    var mensaje by remember { mutableStateOf<String?>(null) }

    // Usa la última ubicación conocida como centro de la nueva zona.
    fun marcarAqui() {
        // A null fix leaves any pending centre untouched and only shows the no-location message.
        val punto = DeviceLocation.lastKnown(context)
        if (punto == null) {
            mensaje = Textos.get("zonas_sin_ubicacion")
        } else {
            // A successful fix clears an earlier error and sets the pending centre, which makes
            // the dialog appear.
            mensaje = null
            centroPendiente = punto
        }
    }
    // The callback runs after the system permission prompt. A grant goes straight on to reading
    // the location; a refusal only sets the no-permission message.
    val permisoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { otorgado ->
        if (otorgado) marcarAqui() else mensaje = Textos.get("zonas_sin_permiso")
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Zonas", style = MaterialTheme.typography.titleLarge)
        }
        Text(
            Textos.get("zonas_intro"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The launcher is used only when permission is missing; otherwise the location is read at
        // once.
        Button(
            onClick = {
                if (DeviceLocation.hasPermission(context)) marcarAqui()
                else permisoLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(Textos.get("zonas_marcar")) }

        mensaje?.let {
            Text(it, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error)
        }

        Divider()

        if (zonas.isEmpty()) {
            Text(Textos.get("zonas_vacio"), style = MaterialTheme.typography.bodyMedium)
        } else {
            // The outer Column scrolls vertically, so a LazyColumn inside it would be measured
            // with unbounded height, which Compose rejects. The 480 dp cap gives the list a finite
            // height and lets it scroll on its own.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.heightIn(max = 480.dp)
            ) {
                // Items are keyed by zone id, and LazyColumn requires keys to be unique. The
                // dialog gives each new zone a random UUID. Each item is built by ZonesItemContent
                // from the list, the repository and the shared state, and the result is invoked
                // with the item scope and index.
                items(zonas.size, key = { zonas[it].id }) { indice ->
                    ZonesItemContent(zonas, zoneRepository, zonasEstado)(this, indice)
                }
            }
        }
    }

    // The dialog sits outside the scrolling Column and exists only while a centre is pending.
    // Dismissing or saving sets it back to null, which removes the dialog and discards its field
    // state.
    centroPendiente?.let { punto ->
        AddZoneDialog(
            centro = punto,
            onDismiss = { centroPendiente = null },
            onSave = { zona ->
                zoneRepository.addZone(zona)
                zonas = zoneRepository.loadZones()
                centroPendiente = null
            }
        )
    }
}

/** The card body of one zone in the list: its name, a delete button and its radius and hours. */
@Composable
fun ZonesCardContent(z: DangerZone, zoneRepository: DangerZoneRepository, zonas: MutableState<List<DangerZone>>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(z.label, style = MaterialTheme.typography.titleSmall)
            // The zone is removed by id first, and only then is the list reloaded into the shared
            // state. The reload recomposes the list without the deleted entry.
            TextButton(onClick = {
                zoneRepository.removeZone(z.id)
                zonas.value = zoneRepository.loadZones()
            }) { Text(Textos.get("borrar")) }
        }
        Text(
            resumenHorario(z),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Diálogo para nombrar la zona y definir radio + ventana horaria del punto propio. */
@Composable
private fun AddZoneDialog(
    centro: Pair<Double, Double>,
    onDismiss: () -> Unit,
    onSave: (DangerZone) -> Unit
) {
    // These states are remembered inside the dialog. Each new opening starts from these defaults,
    // because the dialog leaves composition after every save or dismiss.
    var label by remember { mutableStateOf("") }
    var radio by remember { mutableStateOf("800") }
    var todoElDia by remember { mutableStateOf(true) }
    var horaInicio by remember { mutableStateOf("22") }
    // The default 22 to 6 range is only a starting value for the hour fields and is ignored while
    // the all-day switch is on.
    var horaFin by remember { mutableStateOf("6") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Save stays off while a field that is saved holds no number.
            TextButton(enabled = radio.toDoubleOrNull() != null &&
                (todoElDia || horaInicio.toIntOrNull() != null && horaFin.toIntOrNull() != null), onClick = {
                onSave(
                    DangerZone(
                        label = label,
                        id = UUID.randomUUID().toString(),
                        lat = centro.first,
                        lng = centro.second,
                        radiusMeters = radio.toDouble(),
                        // Todo el día se representa como la franja 0-24.
                        startHour = if (todoElDia) 0 else horaInicio.toInt(),
                        endHour = if (todoElDia) 24 else horaFin.toInt()
                    )
                )
            }) { Text(Textos.get("guardar")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Textos.get("cancelar")) }
        },
        title = { Text(Textos.get("zonas_dialogo_titulo")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    Textos.get("zonas_centro"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text(Textos.get("zonas_nombre")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = radio,
                    onValueChange = { radio = it },
                    label = { Text(Textos.get("zonas_radio")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(Textos.get("zonas_todo_el_dia"),
                        style = MaterialTheme.typography.bodyMedium)
                    Switch(checked = todoElDia, onCheckedChange = { todoElDia = it })
                }
                // Hiding the hour fields keeps their typed values, so turning the switch off again
                // restores them.
                if (!todoElDia) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = horaInicio,
                            onValueChange = { horaInicio = it },
                            label = { Text("Inicio (0-23)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        OutlinedTextField(
                            value = horaFin,
                            onValueChange = { horaFin = it },
                            label = { Text("Fin (1-24)") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                    Text(
                        Textos.get("zonas_medianoche"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    )
}
