/*
 * Checks the "Cuándo" hour grid of ScheduleScreen. It stores two offers at the current time,
 * scrolls the grid to the current hour, taps the one cell that holds data, and reads the detail
 * texts. Both offers fall in the same hour, so that single cell aggregates them.
 */
package com.valbemex.driver.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import com.valbemex.driver.data.HistoryRepository
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.model.Decision
import com.valbemex.driver.model.Platform
import com.valbemex.driver.model.ScoreResult
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScheduleScreenTest {
    @get:Rule val compose = createComposeRule()

    /** Cuándo: the hour of the stored offers gets a coloured cell; tapping it shows its detail. */
    @Test fun celdaDeLaHoraConSuDetalle() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val historial = HistoryRepository(app)
        val ahora = System.currentTimeMillis()
        // The coordinates are null, and the offer still counts in the hour grid.
        historial.saveOffer(ahora, Platform.UBER, ScoreResult(0.9, Decision.VERDE, 300.0, 20.0, "", 12.0), null, null)
        historial.saveOffer(ahora, Platform.UBER, ScoreResult(0.1, Decision.ROJO, 100.0, 20.0, "", 5.0), null, null)
        compose.setContent { ScheduleScreen(historial) }

        // Uses the hour of day in the default time zone. Its value, 0 to 23, serves as the list
        // index to scroll to, which brings that hour's cell on screen.
        val hora = Calendar.getInstance().apply { timeInMillis = ahora }.get(Calendar.HOUR_OF_DAY)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(hora)
        // Only cells with data are tappable and carry no text (the platform buttons do).
        val celdas = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        // Both offers fall in the same hour, so there is exactly one tappable cell.
        celdas.assertCountEquals(1)
        celdas[0].performClick()
        // The detail shows 2 offers. One of the two is VERDE and one is ROJO, so each shows 50%.
        compose.onNodeWithText(Textos.f("cuando_detalle_ofertas", 2)).assertExists()
        compose.onNodeWithText(Textos.f("cuando_detalle_verdes", 50)).assertExists()
        compose.onNodeWithText(Textos.f("cuando_detalle_rojos", 50)).assertExists()
        // The average is (300 + 100) / 2 = 200.0, taken from the third ScoreResult argument of
        // both offers.
        compose.onNodeWithText(Textos.f("cuando_detalle_promedio", 200.0)).assertExists()
    }
}
