/*
 * Gates the app's Compose UI on the license state, then shows the main tabbed screens. The license
 * state is seeded from estado(), kept current from estadoFlow(), and read by a when that renders
 * either the login screen or the paywall and stops there. Otherwise it shows the update notice and
 * an overlay-permission dialog, then a Scaffold whose top bar (license banner plus MainTabs)
 * shares one tab index with the content. The content uses that index to choose the screen that
 * receives the repositories. MainActivityOnCreateContent builds the class once and hands back a
 * composable lambda for setContent.
 */
package com.valbemex.driver

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valbemex.driver.data.DangerZoneRepository
import com.valbemex.driver.data.DriverConfigRepository
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager
import com.valbemex.driver.ui.AvisoActualizacion
import com.valbemex.driver.ui.DiagnosticScreen
import com.valbemex.driver.ui.LoginScreen
import com.valbemex.driver.ui.MapaScreen
import com.valbemex.driver.ui.PaywallScreen
import com.valbemex.driver.ui.RankingScreen
import com.valbemex.driver.ui.ScheduleScreen
import com.valbemex.driver.ui.ZonesScreen

internal class MainActivityContent(
    private val activity: MainActivity,
    private val historyRepository: HistoryRepository,
    private val configRepository: DriverConfigRepository,
    private val zoneRepository: DangerZoneRepository,
) {

    @Composable
    fun Content() {
        Surface(Modifier.fillMaxSize()) {
            // Seeded synchronously, so the first frame already reflects the current license before
            // the flow emits; remember keeps the holder across recompositions.
            val estadoLicencia = remember { mutableStateOf(activity.licencia.estado()) }
            LaunchedEffect(Unit) {
                // Keyed on Unit, so collection starts once when this enters composition and runs
                // until it leaves; each emission overwrites the state and triggers recomposition.
                activity.licencia.estadoFlow().collect { estadoLicencia.value = it }
            }
            when (estadoLicencia.value) {
                is LicenseManager.Estado.NecesitaLogin -> {
                    // After login the state is re-read directly from estado() instead of waiting
                    // for the flow to emit.
                    LoginScreen(activity.licencia, onLoginOk = {
                        estadoLicencia.value = activity.licencia.estado()
                    })
                    // Leaving the Surface lambda here keeps the dialog, notice and tabs out of
                    // composition while the gate is shown.
                    return@Surface
                }
                is LicenseManager.Estado.Bloqueado -> {
                    // Both callbacks receive the same state holder, so they can switch the screen
                    // shown here.
                    PaywallScreen(activity.licencia, esBloqueado = true,
                        onActualizado = MainActivityOnCreateRefrescar(activity, estadoLicencia),
                        onCerrarSesion = MainActivityOnCreateCerrarSesion(activity, estadoLicencia))
                    return@Surface
                }
                else -> { /* permitido: app normal */ }
            }

            AvisoActualizacion()
            // Remembered without a key, so canDrawOverlays is checked only when this first
            // composes; afterwards only the dialog's own buttons change the flag.
            val necesitaOverlay = remember { mutableStateOf(!Settings.canDrawOverlays(activity)) }
            if (necesitaOverlay.value) {
                // Every exit path sets the flag to false first, so the dialog closes whether the
                // user opens settings or declines.
                AlertDialog(
                    onDismissRequest = { necesitaOverlay.value = false },
                    title = { Text(Textos.get("diag_overlay_titulo")) },
                    text = { Text(Textos.get("diag_overlay_explica")) },
                    confirmButton = {
                        TextButton(onClick = {
                            necesitaOverlay.value = false
                            activity.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:${activity.packageName}"),
                                ),
                            )
                        }) { Text(Textos.get("diag_overlay_boton")) }
                    },
                    dismissButton = {
                        TextButton(onClick = { necesitaOverlay.value = false }) { Text(Textos.get("ahora_no")) }
                    },
                )
            }

            // Index of the selected tab, starting at Ranking; MainTabs writes it and the Scaffold
            // content reads it.
            val tab = remember { mutableStateOf(0) }
            // Title order must match the when branches below: index 0 is ranking and 3 is zones,
            // while 4, like any other value, falls to diagnostics.
            val tabs = listOf(Textos.get("tab_ranking"), Textos.get("tab_cuando"),
                Textos.get("tab_mapa"), Textos.get("tab_zonas"), Textos.get("tab_diagnostico"))

            Scaffold(
                topBar = { Column { LicenciaBanner(estadoLicencia.value); MainTabs(tab, tabs) } },
                content = { innerPadding ->
                    when (tab.value) {
                        // Screens that take a Modifier get the padding directly; the others are
                        // wrapped in a padded Box.
                        0 -> RankingScreen(historyRepository, configRepository, Modifier.padding(innerPadding))
                        1 -> Box(Modifier.padding(innerPadding)) { ScheduleScreen(historyRepository) }
                        2 -> MapaScreen(
                            historyRepository,
                            zoneRepository,
                            configRepository,
                            Modifier.padding(innerPadding),
                        )
                        3 -> ZonesScreen(
                            zoneRepository,
                            Modifier.padding(innerPadding),
                        )
                        else -> Box(Modifier.padding(innerPadding)) { DiagnosticScreen() }
                    }
                },
            )
        }
    }
}

/** Hands MainActivity's setContent the gate and tabs of [MainActivityContent]. */
internal fun MainActivityOnCreateContent(
    activity: MainActivity,
    historyRepository: HistoryRepository,
    configRepository: DriverConfigRepository,
    zoneRepository: DangerZoneRepository,
): @Composable () -> Unit {
    // Built once per call, so every invocation of the returned lambda reuses the same instance and
    // repositories.
    val contenido = MainActivityContent(activity, historyRepository, configRepository, zoneRepository)
    return { contenido.Content() }
}

/** Tab row over the [tabs] titles; tapping one sets [tab] to its index. */
@Composable
internal fun MainTabs(tab: MutableState<Int>, tabs: List<String>) {
    // The selected index comes from the shared state, so it has to stay within the range of tabs.
    ScrollableTabRow(selectedTabIndex = tab.value, edgePadding = 0.dp) {
        tabs.forEachIndexed { indice, titulo ->
            Tab(selected = tab.value == indice, onClick = { tab.value = indice }, text = { Text(titulo) })
        }
    }
}
