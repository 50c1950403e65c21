package com.valbemex.driver.data

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.valbemex.driver.APP_VERSION
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bitácora de sesión: escribe todo lo que el valbemex hace mientras está
 * encendido a un archivo de texto en el almacenamiento de la app.
 *
 * Reglas del diario:
 * - Las líneas y resúmenes se escriben desde un [Handler] propio (hilo aparte).
 * - Cada línea se registra de inmediato y el buffer se vacía sin esperas, para
 *   que el archivo esté al día hasta el último instante.
 * - Se instala un "vigía de choques" que, si la app se cae por un error,
 *   escribe el mensaje completo antes de morir.
 * - Límite de tamaño por archivo y sólo se conservan los diarios más recientes.
 */
object SessionLogger {

    private const val TAG = "Valbemex"
    private const val CARPETA = "bitacoras"
    /**
     * The size check runs before each write, so the last write may take the file past 8 MB
     * (8,388,608). After that every write is dropped, including the closing mark.
     */
    private const val MAX_BYTES = 8L * 1024 * 1024 // 8 MB por archivo
    private const val MAX_ARCHIVOS = 6             // se conservan 6 diarios
    /**
     * 5 min = 300,000 ms.
     */
    private const val RESUMEN_CADA_MS = 5 * 60 * 1000L

    private val relojNombre = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    private val relojLinea = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private var writer: FileWriter? = null
    private var handler: Handler? = null
    private var hilo: HandlerThread? = null

    @Volatile
    var activo: Boolean = false
        private set

    @Volatile
    private var bytesEscritos: Long = 0L

    private var resumenRunnable: Runnable? = null
    private var archivo: File? = null
    private var carpeta: File? = null

    /** Ruta del diario actual. */
    @Volatile
    var rutaActual: String? = null
        private set

    /** Abre el diario de la sesión. Idempotente. */
    @Synchronized
    fun iniciar(context: Context) {
        // A failed open leaves activo false, so a later call can try again.
        if (activo) return
        try {
            // getExternalFilesDir returns null when shared storage is not available, and the
            // internal files directory is used instead.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            val carpeta = File(base, CARPETA)
            carpeta.mkdirs()
            this.carpeta = carpeta
            // Pruning runs before the new file exists, so the new diary is never among those
            // deleted.
            limpiarViejos(carpeta)

            val nombre = "valbemex_${APP_VERSION}_${relojNombre.format(Date())}.txt"
            archivo = File(carpeta, nombre)
            rutaActual = archivo?.absolutePath

            // Append mode: if a file with the same second-resolution name already exists, this
            // session is added to its end.
            writer = FileWriter(archivo, /* append = */ true)
            bytesEscritos = 0L

            hilo = HandlerThread("ValbemexLog").also { it.start() }
            handler = Handler(hilo!!.looper)

            // Must be true before the periodic task runs, because that task stops once activo is
            // false. The header below is written directly on the calling thread.
            activo = true
            escribirCrudo(encabezado(context))
            instalarManejadorDeFallos()
            programarResumenPeriodico()
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo abrir el archivo de bitácora", e)
            activo = false
        }
    }

    /** Escribe una línea al diario. No bloquea. Se ignora si no hay sesión. */
    fun escribir(linea: String) {
        if (!activo) return
        val ts = synchronized(relojLinea) { relojLinea.format(Date()) }
        // The timestamp is taken on the caller's thread, so it records when the event happened,
        // not when the log thread got to it. The handler runs one message at a time, so lines keep
        // their posting order.
        handler?.post { escribirCrudo("$ts  $linea\n") }
    }

    /** Pide escribir un resumen cuantitativo de la sesión, bajo demanda. */
    fun escribirResumen(motivo: String) {
        if (!activo) return
        escribirResumenAhora(motivo)
    }

    /**
     * Cierra el diario limpiamente. Deja una marca de cierre y libera los
     * recursos.
     */
    @Synchronized
    fun detener(motivo: String) {
        if (!activo) return
        // Cleared first, so escribir ignores new lines and a periodic run that is already queued
        // returns without writing.
        activo = false
        resumenRunnable?.let { handler?.removeCallbacks(it) }
        resumenRunnable = null

        // Resumen final y marca de cierre, justo antes de soltar el archivo.
        escribirResumenAhora(motivo)
        // Runs after the final summary because the handler processes messages in the order they
        // were posted. The tasks hold this session's writer and thread, so a session opened before
        // they run keeps its own.
        val w = writer
        val h = hilo
        handler?.post {
            try {
                escribirCrudo("--- bitácora cerrada: $motivo ---\n")
                w?.flush()
                w?.close()
            } catch (e: Exception) {
                Log.e(TAG, "Error cerrando la bitácora", e)
            }
            if (writer === w) writer = null
        }
        // Soltar el hilo DESPUÉS de que la escritura final se haya procesado.
        handler?.post {
            // quitSafely still runs messages that are already due. handler is nulled here rather
            // than in detener so that the posts above still reach a live handler.
            h?.quitSafely()
            if (hilo === h) {
                hilo = null
                handler = null
            }
        }
    }

    // --- Resumen periódico y bajo demanda ----------------------------------

    private fun programarResumenPeriodico() {
        val h = handler ?: return
        val tarea = object : Runnable {
            override fun run() {
                if (!activo) return
                escribirResumenAhora("cada 5 min")
                // Re-posts itself each time. removeCallbacks in detener cancels the pending run.
                handler?.postDelayed(this, RESUMEN_CADA_MS)
            }
        }
        resumenRunnable = tarea
        h.postDelayed(tarea, RESUMEN_CADA_MS)
    }

    /**
     * El resumen cuantitativo: convierte los contadores de [DiagnosticBuffer] en
     * números escritos.
     */
    private fun escribirResumenAhora(motivo: String) {
        val sb = StringBuilder()
        sb.append("\n===== RESUMEN DE LA SESIÓN ($motivo) =====\n")
        sb.append("Fotogramas por empuje: ${DiagnosticBuffer.framesPorEmpujeCount}\n")
        sb.append("Fotogramas por bucle: ${DiagnosticBuffer.framesPorBucleCount}\n")
        sb.append("Descartados por bajo cambio: ${DiagnosticBuffer.framesDescartadosPorCambioCount}\n")
        sb.append("Lecturas por insistencia: ${DiagnosticBuffer.insistenciasCount}\n")
        sb.append("Lecturas sin oferta (OCR gastado): ${DiagnosticBuffer.lecturasSinOfertaCount}\n")
        sb.append("Fotogramas reemplazados en cola: ${DiagnosticBuffer.framesReemplazadosCount}\n")
        sb.append("Descartados por venir viejos: ${DiagnosticBuffer.framesViejosCount}\n")
        sb.append("OCR evitado por caché: ${DiagnosticBuffer.ocrCacheHitCount}\n")
        sb.append("Semáforos mostrados: ${DiagnosticBuffer.veredictosCount}\n")
        sb.append("Refrescos del watchdog: ${DiagnosticBuffer.refrescosWatchdogCount}\n")
        sb.append("Notifs duplicadas fusionadas: ${DiagnosticBuffer.notifsFusionadasCount}\n")
        sb.append("Duplicados semánticos: ${DiagnosticBuffer.duplicadosSemanticosCount}\n")
        sb.append("Precios por decimal perdido: ${DiagnosticBuffer.preciosIncoherentesCount}\n")
        sb.append("Análisis a la nube: ${DiagnosticBuffer.analisisNubeCount}\n")
        sb.append("=========================================\n\n")
        val texto = sb.toString()
        handler?.post { escribirCrudo(texto) }
    }

    /** Toda escritura a disco pasa por aquí. */
    private fun escribirCrudo(texto: String) {
        // Al superar el tope de tamaño se deja de escribir, para no llenar el teléfono.
        if (bytesEscritos > MAX_BYTES) return
        try {
            writer?.write(texto)
            writer?.flush()
            bytesEscritos += texto.length
            Log.i(TAG, texto.trimEnd())
        } catch (e: Exception) {
            Log.e(TAG, "Error escribiendo la bitácora", e)
        }
    }

    /** Lista los diarios guardados (del más nuevo al más viejo). */
    fun archivosGuardados(context: Context): List<File> {
        // Works even before iniciar has run, by rebuilding the same folder path and caching it.
        val carpeta = this.carpeta ?: run {
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            File(base, CARPETA).also { this.carpeta = it }
        }
        return try {
            // listFiles returns null when the folder is missing or unreadable, and that becomes an
            // empty list.
            carpeta.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }
                ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** El diario que se está escribiendo en este momento. */
    fun archivoActual(): File? = archivo

    private fun encabezado(context: Context): String {
        val sb = StringBuilder()
        sb.append("========================================\n")
        sb.append("VALBEMEX — bitácora de sesión\n")
        sb.append("Versión: $APP_VERSION\n")
        sb.append("Inicio: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())}\n")
        sb.append("Teléfono: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})\n")
        sb.append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // Bytes to MB, for example 4,294,967,296 / 1,048,576 = 4096 MB.
            sb.append("RAM total: ${mi.totalMem / (1024 * 1024)} MB\n")
        } catch (_: Exception) { /* dato opcional */ }
        sb.append("Formato: HH:mm:ss.SSS  evento\n")
        sb.append("========================================\n\n")
        return sb.toString()
    }

    /**
     * Vigía de choques: si la app se cae por cualquier error no controlado,
     * escribe el mensaje completo antes de terminar y luego deja actuar al
     * manejador anterior. Se escribe directo, sin pasar por el manejador.
     */
    private fun instalarManejadorDeFallos() {
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        // Writes on the crashing thread itself, because posted work would not run before the
        // process ends.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val sw = StringWriter()
                error.printStackTrace(PrintWriter(sw))
                val texto = "\n\uD83D\uDCA5 LA APP SE CERRÓ POR UN ERROR\n" +
                    "Hilo: ${thread.name}\n$sw\n"
                escribirCrudo(texto)
                writer?.flush()
            } catch (_: Throwable) {
                // Nada más que hacer: ya estamos cerrando.
            }
            // Handing the error on to the previous handler keeps the system's usual crash
            // behaviour.
            anterior?.uncaughtException(thread, error)
        }
    }

    /** Borra los diarios más viejos si hay demasiados. */
    private fun limpiarViejos(carpeta: File) {
        try {
            val archivos = carpeta.listFiles()?.filter { it.isFile }
                ?.sortedByDescending { it.lastModified() } ?: return
            // Se deja sitio para el diario que se va a crear.
            archivos.drop(MAX_ARCHIVOS - 1).forEach { it.delete() }
        } catch (_: Exception) {
            // No es crítico.
        }
    }
}
