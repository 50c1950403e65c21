// A stand-in for the account backend (Supabase: GoTrue e-mail codes, PostgREST entitlements and
// referral RPCs, the crear-checkout Edge Function), used under Robolectric and by the launcher.
// It answers the REST calls of license/SupabaseApi.kt on 127.0.0.1. Nothing is mailed: each
// e-mail code is written to the outbox file (target/cuentas/buzon.txt). It never grants a
// licence (the entitlements table has no rows) and its checkout page records no payment.
package com.valbemex.driver.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object ServidorCuentas {
    /** The public key the app must send as `apikey` (src/main/assets/supabase.properties). */
    const val CLAVE_ANON = "clave-anon-local"
    /** Days of reward for the inviter and for the invitee, as the referral summary reports. */
    const val DIAS_INVITADOR = 7
    const val DIAS_INVITADO = 7
    private const val PRODUCTO = "valbemex"
    private const val VIDA_CODIGO_MS = 3_600_000L
    private const val VIDA_TOKEN_MS = 3_600_000L
    /** Redemptions of one code within 24 h beyond which new ones wait for manual review. */
    private const val LIMITE_DIARIO = 5
    private val PLANES = setOf("mensual", "anual")
    private val METODOS = setOf("stripe", "oxxo", "paypal")
    /** Holds a Runnable that stops a server started from another class loader (another sandbox). */
    private const val PROP_DETENER = "valbemex.stubs.cuentas.detener"

    val buzon = File("target/cuentas/buzon.txt")

    private class Usuario(val id: String, val email: String, val codigo: String)
    private class Canje(val invitadoId: String, val invitadorId: String, val aparato: String,
                        val cuando: Long, val enRevision: Boolean)

    private val azar = SecureRandom()
    private val usuarios = HashMap<String, Usuario>()              // email -> usuario
    private val codigosCorreo = HashMap<String, Pair<String, Long>>() // email -> código, vence
    private val accesos = HashMap<String, Pair<String, Long>>()      // access token -> user id, vence
    private val refrescos = HashMap<String, String>()                // refresh token -> user id
    private val canjes = ArrayList<Canje>()
    private val checkouts = HashMap<String, Pair<String, String>>()  // id -> plan, método
    private var servidor: HttpServer? = null

    /** Starts listening on 127.0.0.1:[puerto]; does nothing if already running. */
    @Synchronized
    fun arrancar(puerto: Int = 54321) {
        if (servidor != null) return
        (System.getProperties()[PROP_DETENER] as? Runnable)?.run()
        // Another test JVM on this machine may hold the port for a while: wait for it (2 min).
        val hasta = System.currentTimeMillis() + 120_000
        var s: HttpServer
        while (true) {
            try { s = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0); break }
            catch (e: BindException) { if (System.currentTimeMillis() > hasta) throw e; Thread.sleep(250) }
        }
        s.createContext("/") { ex -> try { atender(ex) } finally { ex.close() } }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "cuentas").apply { isDaemon = true } }
        s.start()
        servidor = s
        System.getProperties()[PROP_DETENER] = Runnable { detener() }
    }

    /** Stops listening; accounts, sessions and referral books stay in memory. */
    @Synchronized
    fun detener() {
        servidor?.stop(0)
        servidor = null
        System.getProperties().remove(PROP_DETENER)
    }

    /** The last code written to the outbox for [email], or null. */
    fun ultimoCodigo(email: String): String? {
        if (!buzon.exists()) return null
        return buzon.readLines().lastOrNull { it.split('\t').getOrNull(1) == email.trim().lowercase() }
            ?.split('\t')?.getOrNull(2)
    }

    /** Makes every access token issued so far expire now (the next call gets 401). */
    @Synchronized
    fun caducarTokens() = accesos.clear()

    @Synchronized
    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        if (ex.requestMethod == "GET" && ruta.startsWith("/pago/")) return paginaPago(ex, ruta.removePrefix("/pago/"))
        if (ex.requestHeaders.getFirst("apikey") != CLAVE_ANON) {
            return responder(ex, 401, JSONObject().put("message", "Invalid API key"))
        }
        val cuerpo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val j = try { JSONObject(cuerpo) } catch (e: Exception) { JSONObject() }
        when ("${ex.requestMethod} $ruta") {
            "POST /auth/v1/otp" -> enviarCodigo(ex, j)
            "POST /auth/v1/verify" -> verificar(ex, j)
            "POST /auth/v1/token" -> refrescar(ex, j)
            "GET /rest/v1/entitlements" -> conUsuario(ex) { responder(ex, 200, JSONArray()) }
            "POST /functions/v1/crear-checkout" -> conUsuario(ex) { checkout(ex, j) }
            "POST /rest/v1/rpc/mi_resumen_referidos" -> conUsuario(ex) { resumen(ex, it) }
            "POST /rest/v1/rpc/aplicar_codigo_referido" -> conUsuario(ex) { aplicarCodigo(ex, it, j) }
            else -> responder(ex, 404, JSONObject().put("message", "no existe $ruta"))
        }
    }

    private fun enviarCodigo(ex: HttpExchange, j: JSONObject) {
        val email = j.optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            return responder(ex, 400, JSONObject().put("msg", "Unable to validate email address: invalid format"))
        }
        if (email !in usuarios && !j.optBoolean("create_user", false)) {
            return responder(ex, 422, JSONObject().put("msg", "Signups not allowed for otp"))
        }
        usuarios.getOrPut(email) { Usuario(UUID.randomUUID().toString(), email, codigoReferidoNuevo()) }
        val codigo = (0 until 6).joinToString("") { azar.nextInt(10).toString() }
        codigosCorreo[email] = codigo to System.currentTimeMillis() + VIDA_CODIGO_MS
        buzon.parentFile.mkdirs()
        buzon.appendText("${Instant.now()}\t$email\t$codigo\n")
        responder(ex, 200, JSONObject())
    }

    private fun verificar(ex: HttpExchange, j: JSONObject) {
        val email = j.optString("email").trim().lowercase()
        val pendiente = codigosCorreo[email]
        if (j.optString("type") != "email" || pendiente == null || pendiente.first != j.optString("token") ||
            pendiente.second < System.currentTimeMillis()) {
            return responder(ex, 403, JSONObject().put("msg", "Token has expired or is invalid"))
        }
        codigosCorreo.remove(email)   // un solo uso
        responder(ex, 200, sesionNueva(usuarios.getValue(email)))
    }

    private fun refrescar(ex: HttpExchange, j: JSONObject) {
        if (ex.requestURI.query != "grant_type=refresh_token") {
            return responder(ex, 400, JSONObject().put("error_description", "unsupported_grant_type"))
        }
        // Each refresh token is used once: it is replaced by the new one.
        val userId = refrescos.remove(j.optString("refresh_token"))
            ?: return responder(ex, 400, JSONObject().put("error_description", "Invalid Refresh Token"))
        responder(ex, 200, sesionNueva(usuarios.values.first { it.id == userId }))
    }

    private fun sesionNueva(u: Usuario): JSONObject {
        // Tokens are 48 hex characters from 24 random bytes, not the signed JWTs that Supabase
        // Auth issues, so no claims can be read from them.
        val acceso = fichaAzar()
        val refresco = fichaAzar()
        accesos[acceso] = u.id to System.currentTimeMillis() + VIDA_TOKEN_MS
        refrescos[refresco] = u.id
        return JSONObject().put("access_token", acceso).put("refresh_token", refresco)
            .put("token_type", "bearer").put("expires_in", VIDA_TOKEN_MS / 1000)
            .put("user", JSONObject().put("id", u.id).put("email", u.email))
    }

    /** Runs [accion] with the user of the Bearer token, or answers 401. */
    private fun conUsuario(ex: HttpExchange, accion: (Usuario) -> Unit) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val acceso = accesos[token]
        if (acceso == null || acceso.second < System.currentTimeMillis()) {
            return responder(ex, 401, JSONObject().put("message", "JWT expired"))
        }
        accion(usuarios.values.first { it.id == acceso.first })
    }

    private fun checkout(ex: HttpExchange, j: JSONObject) {
        val plan = j.optString("plan")
        val metodo = j.optString("metodo")
        if (plan !in PLANES || metodo !in METODOS) {
            return responder(ex, 400, JSONObject().put("message", "plan o método desconocido"))
        }
        val id = fichaAzar().take(16)
        checkouts[id] = plan to metodo
        val puerto = servidor!!.address.port
        responder(ex, 200, JSONObject().put("url", "http://127.0.0.1:$puerto/pago/$id"))
    }

    private fun paginaPago(ex: HttpExchange, id: String) {
        val (plan, metodo) = checkouts[id] ?: return responderTexto(ex, 404, "text/plain", "no existe")
        responderTexto(ex, 200, "text/html; charset=utf-8",
            "<html><body><h1>Pago de prueba</h1><p>Pase: $plan · método: $metodo</p>" +
            "<p>Servidor de cuentas local: aquí no se cobra nada ni se concede ninguna licencia.</p></body></html>")
    }

    private fun resumen(ex: HttpExchange, u: Usuario) {
        val mios = canjes.filter { it.invitadorId == u.id }
        // Nobody ever pays here, so no invitation is rewarded and no days are earned.
        val premiados = 0
        responder(ex, 200, JSONArray().put(JSONObject().put("codigo", u.codigo)
            .put("invitados", mios.size).put("premiados", premiados)
            .put("pendientes", mios.count { it.enRevision }).put("dias_ganados", premiados * DIAS_INVITADOR)
            .put("dias_invitador", DIAS_INVITADOR).put("dias_invitado", DIAS_INVITADO)))
    }

    private fun aplicarCodigo(ex: HttpExchange, u: Usuario, j: JSONObject) {
        val codigo = j.optString("p_codigo").trim().uppercase()
        val aparato = j.optString("p_aparato")
        val invitador = usuarios.values.firstOrNull { it.codigo == codigo }
        // "ya_pagaste" never applies: this server records no payments.
        val motivo = when {
            j.optString("p_producto") != PRODUCTO -> "inactivo"
            invitador == null -> "codigo_invalido"
            invitador.id == u.id -> "autorreferido"
            canjes.any { it.invitadoId == u.id } -> "ya_usaste"
            canjes.any { it.aparato == aparato } -> "aparato"
            else -> null
        }
        val fila = JSONObject().put("ok", motivo == null)
        if (motivo != null) fila.put("motivo", motivo)
        else {
            val ahora = System.currentTimeMillis()
            val recientes = canjes.count { it.invitadorId == invitador!!.id && it.cuando > ahora - 86_400_000L }
            canjes += Canje(u.id, invitador!!.id, aparato, ahora, recientes >= LIMITE_DIARIO)
        }
        responder(ex, 200, JSONArray().put(fila))
    }

    private fun codigoReferidoNuevo(): String {
        val letras = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (0 until 8).map { letras[azar.nextInt(letras.length)] }.joinToString("")
            if (usuarios.values.none { it.codigo == c }) return c
        }
    }

    private fun fichaAzar(): String = ByteArray(24).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: Any) =
        responderTexto(ex, codigo, "application/json", cuerpo.toString())

    private fun responderTexto(ex: HttpExchange, codigo: Int, tipo: String, cuerpo: String) {
        val bytes = cuerpo.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
