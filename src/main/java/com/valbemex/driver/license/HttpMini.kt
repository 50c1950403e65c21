package com.valbemex.driver.license

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Reply of [HttpMini]: [codigo] is the HTTP status, or 0 when no connection could be made;
 * [cuerpo] is the body (the error body for non-2xx replies).
 */
data class RespuestaHttp(val codigo: Int, val cuerpo: String) {
    /** True for a 2xx status. */
    val ok: Boolean get() = codigo in 200..299

    /** The body as a JSON object; an empty object when it isn't one. */
    fun json(): JSONObject = try { JSONObject(cuerpo) } catch (e: Exception) { JSONObject() }
}

/**
 * Minimal blocking HTTP client over HttpURLConnection (JSON bodies). Call it from
 * Dispatchers.IO. Never throws: a failed connection gives code 0.
 */
object HttpMini {

    fun get(url: String, headers: Map<String, String>): RespuestaHttp = pedir("GET", url, null, headers)

    fun post(url: String, body: String, headers: Map<String, String>): RespuestaHttp =
        pedir("POST", url, body, headers)

    private fun pedir(metodo: String, url: String, body: String?, headers: Map<String, String>): RespuestaHttp {
        val conn = try {
            // A malformed URL gives code 0 with the exception message instead of throwing.
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) { return RespuestaHttp(0, e.message ?: "") }
        return try {
            conn.requestMethod = metodo
            // 10 s to connect and 15 s for each read. Running out of either ends in the catch
            // below as code 0.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            // Caller headers are set after Accept, so a caller can replace it.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is sent as UTF-8 bytes to match the charset declared in Content-Type.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val codigo = conn.responseCode
            // errorStream can be null when the server sends no error body. The body then becomes
            // an empty string.
            val stream = if (codigo in 200..299) conn.inputStream else conn.errorStream
            RespuestaHttp(codigo, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } catch (e: Exception) {
            // Sin conexión, tiempo agotado o respuesta cortada: se trata como sin red.
            RespuestaHttp(0, e.message ?: "")
        } finally {
            // Runs after both the normal reply and the catch, so the connection is always released
            // once it was opened.
            conn.disconnect()
        }
    }
}
