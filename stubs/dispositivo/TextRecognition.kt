// Stand-in for ML Kit's on-device text recognition entry point (com.google.mlkit:text-recognition),
// used under Robolectric, where ML Kit cannot run. Compiled with the test sources, it comes ahead of
// the real class on the test/launcher classpath and keeps its name and getClient signature; the
// client it returns really reads the bitmap, with Debian's tesseract-ocr (spa+eng).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

/** Same name and static [getClient] as ML Kit's TextRecognition. */
class TextRecognition private constructor() {
    companion object {
        /** The options are ML Kit's own (latin DEFAULT_OPTIONS); tesseract reads Spanish and English. */
        @JvmStatic
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = LectorTesseract()
    }
}

/**
 * Runs `tesseract <png> - -l spa+eng` on a worker thread and completes the Task with the text, or
 * with the failure (tesseract missing or exiting with an error).
 */
private class LectorTesseract : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val fuente = TaskCompletionSource<Text>()
        // La imagen se escribe aquí, en el hilo de quien llama; tesseract corre aparte.
        val png = File.createTempFile("ocr-", ".png")
        png.outputStream().use { image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, it) }
        HILO.execute {
            try {
                val proceso = ProcessBuilder("tesseract", png.path, "-", "-l", "spa+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                val salida = proceso.inputStream.bufferedReader().readText()
                val codigo = proceso.waitFor()
                if (codigo != 0) throw IllegalStateException("tesseract terminó con código $codigo")
                fuente.setResult(Text(salida.trim(), emptyList<Any>()))
            } catch (e: Exception) {
                fuente.setException(e)
            } finally {
                png.delete()
            }
        }
        return fuente.task
    }

    /**
     * Does nothing, unlike ML Kit's close, which releases the recognizer.
     */
    override fun close() {}

    companion object {
        private val HILO = Executors.newSingleThreadExecutor { r -> Thread(r, "tesseract").apply { isDaemon = true } }
    }
}
