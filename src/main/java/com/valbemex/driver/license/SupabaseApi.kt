/*
 * Wraps the Supabase endpoints for email-code sign-in, session refresh, license lookup, checkout
 * and referrals, turning each HttpMini response into a small sealed result type. Every method
 * checks in the same order: status 0 becomes SinRed, then authorization statuses are handled, then
 * any other non-ok status becomes Error through mensajeDe, and only a successful body is parsed.
 * Auth calls send only the anon key. REST, RPC and function calls also send the user's access
 * token as a Bearer header, so a Sesion from verificarCodigoCorreo or refrescarSesion must come
 * first. The object keeps no state of its own; the URL and key are read from SupabaseConfig on
 * each access.
 */
package com.valbemex.driver.license

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente REST de Supabase (GoTrue, PostgREST, Edge Functions) con el anon key.
 *   - Auth por código al correo: POST /auth/v1/otp · /auth/v1/verify · token refresh_token
 *   - Lectura de licencia: GET /rest/v1/entitlements
 *   - Checkout: POST /functions/v1/crear-checkout
 *
 * Sin red (código 0) se devuelve SinRed; los errores HTTP se devuelven como Error.
 */
object SupabaseApi {

    /**
     * Product key sent as p_producto to both referral RPCs.
     */
    private const val PRODUCTO = "valbemex"

    /**
     * Re-read on every use; trimming trailing slashes lets paths such as "/auth/v1/otp" join
     * without a double slash.
     */
    private val base: String get() = SupabaseConfig.SUPABASE_URL.trimEnd('/')
    private val anon: String get() = SupabaseConfig.SUPABASE_ANON_KEY

    // ── tipos de salida ──
    data class Sesion(
        val accessToken: String,
        val refreshToken: String?,
        val userId: String,
        val email: String?,
    )

    // Epoch días (LocalDate.toEpochDay).
    data class Licencia(
        val trialStartedEpochDay: Long,   // -1 si no hay
        val paidUntilEpochDay: Long,      // -1 si no hay
    )

    /**
     * Outcome of the three auth calls; CodigoInvalido also covers a rejected refresh token,
     * because refresh shares interpretarSesion with verify.
     */
    sealed class ResultadoAuth {
        data class Ok(val sesion: Sesion) : ResultadoAuth()
        data object CodigoInvalido : ResultadoAuth()
        data object SinRed : ResultadoAuth()
        data class Error(val mensaje: String) : ResultadoAuth()
    }

    /**
     * Keeps "no entitlement row" apart from failures, so callers can tell a user who has no
     * license yet from a read that did not work.
     */
    sealed class ResultadoLic {
        data class Ok(val licencia: Licencia) : ResultadoLic()
        data object SinFila : ResultadoLic()        // respuesta vacía: sin fila de entitlement
        data object NoAutorizado : ResultadoLic()   // 401/403
        data object SinRed : ResultadoLic()
        data class Error(val mensaje: String) : ResultadoLic()
    }

    sealed class ResultadoChk {
        data class Ok(val url: String) : ResultadoChk()
        data object NoAutorizado : ResultadoChk()
        data object SinRed : ResultadoChk()
        data class Error(val mensaje: String) : ResultadoChk()
    }

    // ── Código por correo ──

    /** Envía el código al correo. create_user=true crea la cuenta si no existe. */
    fun enviarCodigoCorreo(email: String): ResultadoAuth {
        val body = """{"email":${jsonStr(email)},"create_user":true}"""
        val r = HttpMini.post("$base/auth/v1/otp", body, headersAuth())
        return when {
            r.codigo == 0 -> ResultadoAuth.SinRed
            // The OTP endpoint returns no tokens, so this Sesion has an empty token and user id
            // and carries only the email; it confirms the send and is not a signed-in session.
            r.ok -> ResultadoAuth.Ok(Sesion("", null, "", email))   // solo confirma envío
            else -> ResultadoAuth.Error(mensajeDe(r.cuerpo))
        }
    }

    /** Verifica el código del correo → sesión (access + refresh token). */
    fun verificarCodigoCorreo(email: String, codigo: String): ResultadoAuth {
        val body = """{"type":"email","email":${jsonStr(email)},"token":${jsonStr(codigo)}}"""
        val r = HttpMini.post("$base/auth/v1/verify", body, headersAuth())
        return interpretarSesion(r, email)
    }

    /** Renueva el access token con el refresh token. */
    fun refrescarSesion(refreshToken: String): ResultadoAuth {
        val body = """{"refresh_token":${jsonStr(refreshToken)}}"""
        val r = HttpMini.post("$base/auth/v1/token?grant_type=refresh_token", body, headersAuth())
        return interpretarSesion(r, null)
    }

    /**
     * Shared by verify and refresh. Status 0 is checked before everything else, then
     * 400/401/403/422 are read as a bad code or token, then any other failure becomes Error, and
     * only a 2xx body is parsed.
     */
    private fun interpretarSesion(r: RespuestaHttp, emailFallback: String?): ResultadoAuth {
        if (r.codigo == 0) return ResultadoAuth.SinRed
        if (r.codigo == 401 || r.codigo == 403 || r.codigo == 422 || r.codigo == 400) {
            return ResultadoAuth.CodigoInvalido
        }
        if (!r.ok) return ResultadoAuth.Error(mensajeDe(r.cuerpo))
        val j = r.json()
        val accessToken = j.optString("access_token", "")
        // A 2xx response without access_token is treated as a rejected code rather than as an
        // error.
        if (accessToken.isBlank()) return ResultadoAuth.CodigoInvalido
        // The null default leaves refreshToken null when the field is absent.
        val refreshToken = j.optString("refresh_token", null)
        val user = j.optJSONObject("user")
        val userId = user?.optString("id", "") ?: ""
        // On verify, a user object without email falls back to the typed email. On refresh the
        // fallback is null, so a missing user object gives null and a user without email gives "".
        val email = user?.optString("email", emailFallback ?: "") ?: emailFallback
        // Checked after the token, so a response with a token but no user id is reported as Error,
        // not CodigoInvalido.
        if (userId.isBlank()) return ResultadoAuth.Error("respuesta sin usuario")
        return ResultadoAuth.Ok(Sesion(accessToken, refreshToken, userId, email))
    }

    // ── Licencia: PostgREST con el JWT del usuario ──

    fun leerLicencia(accessToken: String, userId: String): ResultadoLic {
        // PostgREST filters on user_id equality and returns only the two date columns, as a JSON
        // array of matching rows.
        val url = "$base/rest/v1/entitlements?user_id=eq.$userId&select=trial_started,paid_until"
        val r = HttpMini.get(url, headersRest(accessToken))
        return when {
            r.codigo == 0 -> ResultadoLic.SinRed
            r.codigo == 401 || r.codigo == 403 -> ResultadoLic.NoAutorizado
            !r.ok -> ResultadoLic.Error(mensajeDe(r.cuerpo))
            else -> {
                // An unparseable body becomes an empty array, so it is reported as SinFila rather
                // than Error.
                val arr = try { JSONArray(r.cuerpo) } catch (e: Exception) { JSONArray() }
                if (arr.length() == 0) ResultadoLic.SinFila
                else {
                    // If several rows match, only the first is used.
                    val row = arr.getJSONObject(0)
                    ResultadoLic.Ok(
                        Licencia(
                            trialStartedEpochDay = fechaADia(row.optString("trial_started", null)),
                            paidUntilEpochDay = fechaADia(row.optString("paid_until", null)),
                        )
                    )
                }
            }
        }
    }

    // ── Checkout: Edge Function con el JWT del usuario ──

    /** Devuelve la URL de pago. */
    fun crearCheckout(accessToken: String, planId: String, metodoClave: String): ResultadoChk {
        val body = """{"plan":${jsonStr(planId)},"metodo":${jsonStr(metodoClave)}}"""
        val r = HttpMini.post("$base/functions/v1/crear-checkout", body, headersRest(accessToken))
        return when {
            r.codigo == 0 -> ResultadoChk.SinRed
            r.codigo == 401 || r.codigo == 403 -> ResultadoChk.NoAutorizado
            !r.ok -> ResultadoChk.Error(mensajeDe(r.cuerpo))
            else -> {
                // A 2xx body with a missing or blank url becomes Error.
                val url = r.json().optString("url", "")
                if (url.isBlank()) ResultadoChk.Error("respuesta sin url") else ResultadoChk.Ok(url)
            }
        }
    }

    // ── Referidos: RPCs (producto 'valbemex') ──

    data class ResumenReferidos(
        val codigo: String,
        val invitados: Int,
        val premiados: Int,
        val pendientes: Int,
        val diasGanados: Int,
        val diasInvitador: Int,
        val diasInvitado: Int,
    )

    sealed class ResultadoRef {
        data class Ok(val resumen: ResumenReferidos) : ResultadoRef()
        data object NoAutorizado : ResultadoRef()
        data object SinRed : ResultadoRef()
        data class Error(val mensaje: String) : ResultadoRef()
    }

    /**
     * Rechazado carries the motivo returned by the RPC row.
     */
    sealed class ResultadoCodigo {
        data object Ok : ResultadoCodigo()
        data class Rechazado(val motivo: String) : ResultadoCodigo()   // por defecto "codigo_invalido"
        data object NoAutorizado : ResultadoCodigo()
        data object SinRed : ResultadoCodigo()
        data class Error(val mensaje: String) : ResultadoCodigo()
    }

    /** Código + estado de recompensas del usuario. */
    fun miResumenReferidos(accessToken: String): ResultadoRef {
        // PostgREST passes JSON keys to the function as named arguments, which is why they carry
        // the p_ prefix.
        val body = """{"p_producto":${jsonStr(PRODUCTO)}}"""
        val r = HttpMini.post("$base/rest/v1/rpc/mi_resumen_referidos", body, headersRest(accessToken))
        return when {
            r.codigo == 0 -> ResultadoRef.SinRed
            r.codigo == 401 || r.codigo == 403 -> ResultadoRef.NoAutorizado
            !r.ok -> ResultadoRef.Error(mensajeDe(r.cuerpo))
            else -> {
                // Parsed as in leerLicencia, but here an empty or unparseable result is an Error,
                // since the summary is expected as one row.
                val arr = try { JSONArray(r.cuerpo) } catch (e: Exception) { JSONArray() }
                if (arr.length() == 0) ResultadoRef.Error("respuesta vacía")
                else {
                    val row = arr.getJSONObject(0)
                    ResultadoRef.Ok(
                        ResumenReferidos(
                            codigo = row.optString("codigo", ""),
                            invitados = row.optInt("invitados", 0),
                            premiados = row.optInt("premiados", 0),
                            pendientes = row.optInt("pendientes", 0),
                            diasGanados = row.optInt("dias_ganados", 0),
                            diasInvitador = row.optInt("dias_invitador", 0),
                            diasInvitado = row.optInt("dias_invitado", 0),
                        )
                    )
                }
            }
        }
    }

    /** Canjea el código de un referidor desde el aparato indicado. */
    fun aplicarCodigo(accessToken: String, codigo: String, aparato: String): ResultadoCodigo {
        // The device identifier and product are sent with the code so the RPC can judge the
        // redemption for this product and device.
        val body = """{"p_codigo":${jsonStr(codigo)},"p_aparato":${jsonStr(aparato)},"p_producto":${jsonStr(PRODUCTO)}}"""
        val r = HttpMini.post("$base/rest/v1/rpc/aplicar_codigo_referido", body, headersRest(accessToken))
        return when {
            r.codigo == 0 -> ResultadoCodigo.SinRed
            r.codigo == 401 || r.codigo == 403 -> ResultadoCodigo.NoAutorizado
            !r.ok -> ResultadoCodigo.Error(mensajeDe(r.cuerpo))
            else -> {
                val arr = try { JSONArray(r.cuerpo) } catch (e: Exception) { JSONArray() }
                if (arr.length() == 0) ResultadoCodigo.Error("respuesta vacía")
                else {
                    val row = arr.getJSONObject(0)
                    // The RPC reports acceptance inside the row. ok true gives Ok; otherwise the
                    // row's motivo is used, or "codigo_invalido" when motivo is absent.
                    if (row.optBoolean("ok", false)) ResultadoCodigo.Ok
                    else ResultadoCodigo.Rechazado(row.optString("motivo", "codigo_invalido"))
                }
            }
        }
    }

    // ── helpers ──
    private fun headersAuth(): Map<String, String> = mapOf("apikey" to anon)
    /**
     * Used for every call made for a signed-in user; token is the access token from Sesion.
     */
    private fun headersRest(token: String): Map<String, String> =
        mapOf("apikey" to anon, "Authorization" to "Bearer $token")

    /**
     * Returns the epoch day of the leading yyyy-MM-dd part of a date or timestamp, or -1 when it
     * is missing, matching the -1 convention of Licencia.
     */
    private fun fechaADia(s: String?): Long {
        // The "null" text check covers a JSON null read through optString, which can come back as
        // that text.
        if (s.isNullOrBlank() || s == "null") return -1L
        // Only the first ten characters are parsed, so any time part is dropped. substring throws
        // on text shorter than ten characters, and that case falls into the catch with parse
        // errors and gives -1.
        return try { LocalDate.parse(s.substring(0, 10)).toEpochDay() } catch (e: Exception) { -1L }
    }

    /** String → literal JSON (escapa \ y "). */
    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Extrae un mensaje legible del cuerpo de error de Supabase. */
    private fun mensajeDe(cuerpo: String): String {
        return try {
            val j = JSONObject(cuerpo)
            // Tries msg, then error_description, then message, and falls back to the whole body. A
            // JSON body without those keys is returned in full, while a non-JSON body is cut to
            // 200 characters.
            j.optString("msg", j.optString("error_description", j.optString("message", cuerpo)))
        } catch (e: Exception) { cuerpo.take(200) }
    }
}
