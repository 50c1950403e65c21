// Stand-in for the phone's screen as MediaProjection mirrors it, used under Robolectric, where
// nothing ever renders into a virtual display: given screen images (PNG files), it draws them into
// the Surface of every live virtual display, as the compositor would. SombraPantallaVirtual (a
// Robolectric shadow of VirtualDisplay, enabled with @Config(shadows = [SombraPantallaVirtual::class]))
// tells it which virtual displays exist and their Surfaces.
package com.valbemex.driver.stubs

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.view.Display
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** The screen: [mostrar] puts a PNG image on it. */
object PantallaDePrueba {

    private val pantallas = CopyOnWriteArrayList<WeakReference<VirtualDisplay>>()

    /**
     * No colour conversion: Robolectric's hardware canvas hands the ImageReader the bytes in BGRA
     * order, the order its Bitmaps keep in memory, so Bitmap.copyPixelsFromBuffer on the image
     * plane gives back the true colours, as it does with RGBA on a phone.
     */
    private val pincel = Paint(Paint.FILTER_BITMAP_FLAG)

    internal fun registrar(pantalla: VirtualDisplay) {
        pantallas += WeakReference(pantalla)
    }

    /**
     * Draws [png], scaled to each display's size, into every live virtual display's Surface.
     * Returns how many displays got it (0 when no capture is running).
     */
    fun mostrar(png: File): Int {
        val imagen = png.inputStream().use { BitmapFactory.decodeStream(it) } ?: error("no es una imagen: $png")
        var dibujadas = 0
        for (ref in pantallas) {
            val pantalla = ref.get()
            val surface = pantalla?.surface
            // Una pantalla liberada pierde su token; un ImageReader cerrado invalida su Surface.
            if (pantalla == null || pantalla.token == null || surface == null || !surface.isValid) {
                pantallas.remove(ref)
                continue
            }
            // A frame appears only when mostrar draws one; a real mirrored display gets a frame
            // whenever the screen changes.
            val canvas = surface.lockHardwareCanvas()
            canvas.drawBitmap(imagen, null, Rect(0, 0, canvas.width, canvas.height), pincel)
            surface.unlockCanvasAndPost(canvas)
            dibujadas++
        }
        return dibujadas
    }
}

/** Robolectric shadow of VirtualDisplay: builds it as usual and hands it to [PantallaDePrueba]. */
@Implements(VirtualDisplay::class)
class SombraPantallaVirtual {
    @RealObject
    private lateinit var real: VirtualDisplay

    @Implementation
    protected fun __constructor__(
        global: DisplayManagerGlobal,
        display: Display,
        token: IVirtualDisplayCallback,
        surface: Surface?,
    ) {
        Shadow.invokeConstructor(
            VirtualDisplay::class.java, real,
            ClassParameter.from(DisplayManagerGlobal::class.java, global),
            ClassParameter.from(Display::class.java, display),
            ClassParameter.from(IVirtualDisplayCallback::class.java, token),
            ClassParameter.from(Surface::class.java, surface),
        )
        PantallaDePrueba.registrar(real)
    }
}
