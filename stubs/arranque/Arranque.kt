// The launcher: does the host's part of starting the app, under Robolectric. Not a test (the normal
// surefire run excludes it); `mvn -B test -Dtest=Arranque` starts the stand-ins the first screen
// talks to, runs MainActivity, saves its first screen as target/arranque/primera-pantalla.png and
// prints the texts on it.
package com.valbemex.driver.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.valbemex.driver.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rMX-w360dp-h740dp-xhdpi")
class Arranque {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun arrancar() {
        ServidorCuentas.arrancar()
        // An empty folder: the update server answers that no newer version is published.
        ServidorActualizaciones.arrancar(File("target/arranque/actualizaciones").apply { mkdirs() })
        try {
            lateinit var actividad: MainActivity
            ActivityScenario.launch(MainActivity::class.java).onActivity { actividad = it }
            compose.waitForIdle()
            val vista = actividad.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            val png = File("target/arranque/primera-pantalla.png")
            png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Primera pantalla: ${png.absolutePath}")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { textos(it) }.forEach { println("  $it") }
        } finally {
            ServidorActualizaciones.detener()
            ServidorCuentas.detener()
        }
    }

    /** The texts of [nodo] and of everything under it, in screen order. */
    private fun textos(nodo: SemanticsNode): List<String> =
        nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            nodo.children.flatMap { textos(it) }
}
