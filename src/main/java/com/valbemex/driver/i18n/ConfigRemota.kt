package com.valbemex.driver.i18n

import android.content.Context
import com.valbemex.driver.data.DiagnosticBuffer
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Config remota de patrones OCR / plataformas.
 *
 * Lo único que el conductor debe sentir: "la app sigue entendiendo los
 * pedidos aunque la plataforma cambió su wording".
 *
 * SEGURIDAD — solo se descarga un JSON hacia dentro. Se endurece a propósito:
 * descarga a memoria con TOPE duro (un JSON de patrones no pesa más de unos
 * KB), valida esquema y prueba una selección de humo ANTES de adoptarlo.
 * Si falla cualquier paso, sigue valiendo la versión de siempre.
 */
object ConfigRemota {

    private const val URL_BASE = "https://TU-DOMINIO/valbemex/config/v1"
    private const val ARCHIVO_CACHE = "config_patrones.json"
    private const val TIEMPO_LIMITE_MS = 5_000
    /** Tope de descarga: un JSON de patrones jamás amerita más. */
    private const val TAMANO_MAXIMO_BYTES = 256 * 1024

    /**
     * Versión del carnet EMBEBIDO. Mientras la remota no lo supere, no se
     * actualiza nada. La remota debe traer SIEMPRE su versión en "version"
     * (entero).
     */
    const val VERSION_EMBEBIDA = 1

    /** Versión adoptada en esta sesión. */
    @Volatile private var versionActiva: Int = VERSION_EMBEBIDA

    fun versionEnUso(): Int = versionActiva

    /** Punto de entrada del refresco remoto; por ahora no hace nada. */
    fun refrescarEnSegundoPlano(context: Context, codigoPais: String) {
    }

    /**
     * Baja la config de la isla (versionada por país) y, si es más nueva y
     * pasa la validación, la guarda y la adopta. Toda ruta de fallo es
     * silenciosa e inocua.
     */
    private fun refrescar(codigoPais: String, context: Context) {
        try {
            // A null body (non-200 or oversize) returns here without any log line.
            val cuerpo = descargar("$URL_BASE/${codigoPais}.json") ?: return
            val json = JSONObject(cuerpo)
            // A missing or non-integer version reads as -1. That never exceeds the active version,
            // which starts at 1 and only rises, so such a file is always ignored.
            val version = json.optInt("version", -1)
            // Equal versions are ignored too: only a strictly newer one is adopted.
            if (version <= versionActiva) {
                DiagnosticBuffer.appendLog("⚙ Config remota v$version ignorada (en uso v$versionActiva)")
                return
            }
            if (!pasaPruebaDeHumo(json)) {
                DiagnosticBuffer.appendLog("⚠ Config remota v$version DESCARTADA: no pasó la prueba de humo")
                return
            }
            // The file is written only after the smoke test passes and before versionActiva
            // changes. If the write throws, the catch logs it and the active version stays.
            File(context.filesDir, ARCHIVO_CACHE).writeText(cuerpo)
            versionActiva = version
            DiagnosticBuffer.appendLog("✅ Config remota actualizada a v$version")
        } catch (e: Exception) {
            // Sin internet, timeout, 404… siempre vale la versión de siempre.
            DiagnosticBuffer.appendLog("⚙ Config remota no disponible (${e.javaClass.simpleName}) — se usa la de siempre")
        }
    }

    /** Descarga con tope de tamaño y timeouts: null o el cuerpo. */
    private fun descargar(url: String): String? {
        val conexion = URL(url).openConnection() as HttpURLConnection
        conexion.connectTimeout = TIEMPO_LIMITE_MS
        conexion.readTimeout = TIEMPO_LIMITE_MS
        conexion.requestMethod = "GET"
        return try {
            if (conexion.responseCode != 200) return null
            val bytes = conexion.inputStream.readBytes()
            // The limit is checked on the fully read body, and anything over 262,144 bytes is
            // discarded whole.
            if (bytes.size > TAMANO_MAXIMO_BYTES) return null  // respuesta anormal
            String(bytes, Charsets.UTF_8)
        } finally {
            // This also runs on the early null returns.
            conexion.disconnect()
        }
    }

    /**
     * Prueba de humo contra el PROPIO JSON: debe traer una sección "smoke" de
     * casos {"patron", "texto", "casa"} y pasar TODOS. Cualquier patrón roto o
     * ausente falla todo — jamás se adopta una versión que no se pueda probar.
     *
     * Esquema esperado ("patrones" mapea nombre-clase → regex):
     * {
     *   "version": 2,
     *   "patrones": { "MONTO_INLINE": "\\$\\d+", "FIJO": "\\bfijo\\b" },
     *   "smoke": [ {"patron": "MONTO_INLINE", "texto": "RD$245", "casa": true} ]
     * }
     */
    private fun pasaPruebaDeHumo(json: JSONObject): Boolean {
        val smoke = json.optJSONArray("smoke") ?: return false
        if (smoke.length() == 0) return false
        val patrones = json.optJSONObject("patrones") ?: return false

        val compilados = mutableMapOf<String, Regex>()
        // These returns leave pasaPruebaDeHumo itself, because forEach is inline. Every pattern
        // must compile, even one that no smoke case uses.
        patrones.keys().forEach { nombre ->
            val fuente = patrones.optString(nombre, "")
            if (fuente.isBlank()) return false
            compilados[nombre] = try {
                // IGNORE_CASE applies to every pattern, so the smoke expectations are
                // case-insensitive.
                Regex(fuente, RegexOption.IGNORE_CASE)
            } catch (e: Exception) {
                return false  // regex inválida: se descarta la versión entera
            }
        }

        for (i in 0 until smoke.length()) {
            val caso = smoke.optJSONObject(i) ?: return false
            val texto = caso.optString("texto", "")
            // A case whose patron is missing or absent from patrones rejects the whole version.
            val regex = compilados[caso.optString("patron", "")] ?: return false
            // A case without "casa" expects a match.
            val debeCasar = caso.optBoolean("casa", true)
            val inicio = System.nanoTime()
            val casa = try {
                regex.containsMatchIn(texto)
            } catch (e: Exception) {
                return false
            }
            val ms = (System.nanoTime() - inicio) / 1_000_000.0
            // Límite duro: un patrón catastróficamente costoso (backtracking
            // exponencial) también descarta la versión.
            if (ms > 50.0) return false
            if (casa != debeCasar) return false
        }
        return true
    }
}
