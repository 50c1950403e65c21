// Stand-in for the update server that update.Actualizador talks to, used under Robolectric (tests and
// the launcher). A plain static file server on 127.0.0.1: GET /<name> answers the file <name> of the
// folder given to arrancar (version.json, the APK it names, ...) or 404. Nothing is canned: what is
// in the folder is what it serves.
package com.valbemex.driver.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object ServidorActualizaciones {
    private var servidor: HttpServer? = null

    @Volatile
    private var carpeta: File = File(".")

    /** Serves [carpeta] on 127.0.0.1:[puerto]; when already running it only switches the folder. */
    @Synchronized
    fun arrancar(carpeta: File, puerto: Int = 54322) {
        this.carpeta = carpeta
        if (servidor != null) return
        servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0).apply {
            createContext("/") { ex ->
                val raiz = this@ServidorActualizaciones.carpeta.canonicalFile
                val archivo = File(raiz, ex.requestURI.path.trimStart('/')).canonicalFile
                val valido = ex.requestMethod == "GET" && archivo.isFile && archivo.parentFile == raiz
                if (valido) {
                    val tipo = if (archivo.extension == "json") "application/json" else "application/vnd.android.package-archive"
                    ex.responseHeaders.add("Content-Type", tipo)
                    ex.sendResponseHeaders(200, archivo.length())
                    ex.responseBody.use { salida -> archivo.inputStream().use { it.copyTo(salida) } }
                } else {
                    ex.sendResponseHeaders(404, -1)
                    ex.close()
                }
            }
            start()
        }
    }

    @Synchronized
    fun detener() {
        servidor?.stop(0)
        servidor = null
    }
}
