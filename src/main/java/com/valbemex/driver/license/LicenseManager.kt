/*
 * Decides whether the app may be used, and reaches the server through SupabaseApi for email-code
 * sign-in, checkout, referrals and licence reads. The decision uses only the trial start,
 * paid-until day and last sync day cached in LicenseStore. estado() reads that cache without any
 * network access, sincronizar refreshes it, and estadoFlow emits once after a sync and again on
 * each store change. Every authenticated call that gets an unauthorized answer refreshes the
 * session once, saves the new tokens and then retries. All days are epoch days from
 * LocalDate.now(), so changing the device clock moves every window.
 */
package com.valbemex.driver.license

import android.content.Context
import java.time.LocalDate
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

class LicenseManager(context: Context) {

    private val store = LicenseStore(context)

    /**
     * This runs at construction, before any method here can call SupabaseApi.
     */
    init { SupabaseConfig.cargar(context) }

    sealed class Estado {
        object NecesitaLogin : Estado()
        data class Prueba(val diasRestantes: Int) : Estado()
        data class Activo(val diasRestantes: Int) : Estado()
        data class Gracia(val diasRestantes: Int) : Estado()
        object Bloqueado : Estado()

        /**
         * NecesitaLogin and Bloqueado give false.
         */
        val tieneAcceso: Boolean
            get() = this is Prueba || this is Activo || this is Gracia
    }

    val email: String? get() = store.email
    val haySesion: Boolean get() = store.haySesion

    /** Estado actual, solo con datos locales (no hace red). */
    fun estado(): Estado {
        // Returning here before the trial start is read means a device with no session never
        // starts a trial.
        if (!store.haySesion) return Estado.NecesitaLogin
        val hoy = LocalDate.now().toEpochDay()

        var inicioPrueba = store.trialStartedEpochDay
        // A negative value marks the trial start as unset.
        if (inicioPrueba < 0) {
            // Primera vez logueado en este aparato: se fija el inicio de prueba.
            inicioPrueba = hoy
            store.trialStartedEpochDay = hoy
        }
        // The end day is exclusive. For example, a start of 100 gives 114, so days 100 to 113 are
        // in trial: Prueba(14) on day 100 and Prueba(1) on day 113.
        val finPrueba = inicioPrueba + 14

        val finPagado = store.paidUntilEpochDay
        val enPrueba = hoy < finPrueba

        // Pagado vigente.
        if (finPagado >= 0 && hoy <= finPagado) {
            return Estado.Activo((finPagado - hoy).toInt())
        }
        // En prueba.
        if (enPrueba) {
            return Estado.Prueba((finPrueba - hoy).toInt())
        }
        // Vencido pero reciente y sin sincronizar hoy: margen de 7 días.
        val baseVencimiento = max(finPrueba - 1, finPagado)
        val sinConexionReciente = store.lastSyncEpochDay < hoy &&
            (baseVencimiento >= 0 && hoy <= baseVencimiento + 7)
        if (sinConexionReciente) {
            val fin = baseVencimiento + 7
            return Estado.Gracia((fin - hoy).toInt())
        }
        return Estado.Bloqueado
    }

    // --- Login (OTP por correo) ---

    sealed class ResultadoLogin {
        object CodigoEnviado : ResultadoLogin()
        object Entrado : ResultadoLogin()
        object CodigoInvalido : ResultadoLogin()
        object SinRed : ResultadoLogin()
        data class Error(val mensaje: String) : ResultadoLogin()
    }

    /**
     * The email is trimmed. A CodigoInvalido answer at this step becomes a generic error, because
     * no code has been entered yet.
     */
    suspend fun enviarCodigo(email: String): ResultadoLogin = withContext(Dispatchers.IO) {
        when (val r = SupabaseApi.enviarCodigoCorreo(email.trim())) {
            is SupabaseApi.ResultadoAuth.Ok -> ResultadoLogin.CodigoEnviado
            SupabaseApi.ResultadoAuth.SinRed -> ResultadoLogin.SinRed
            SupabaseApi.ResultadoAuth.CodigoInvalido -> ResultadoLogin.Error("correo rechazado")
            is SupabaseApi.ResultadoAuth.Error -> ResultadoLogin.Error(r.mensaje)
        }
    }

    suspend fun verificarCodigo(email: String, codigo: String): ResultadoLogin =
        withContext(Dispatchers.IO) {
            when (val r = SupabaseApi.verificarCodigoCorreo(email.trim(), codigo.trim())) {
                is SupabaseApi.ResultadoAuth.Ok -> {
                    val s = r.sesion
                    // The session must be saved first, because sincronizarInterno reads the token
                    // and userId from the store.
                    store.guardarSesion(s.accessToken, s.refreshToken, s.userId, s.email)
                    // Primera sincronización para conocer el estado real del usuario.
                    sincronizarInterno()
                    // Si aún no hay inicio de prueba, fijarlo ahora.
                    if (store.trialStartedEpochDay < 0) {
                        // This only fills in the start when the sync did not store one. The sync
                        // result itself is ignored, so login still succeeds offline.
                        store.trialStartedEpochDay = LocalDate.now().toEpochDay()
                    }
                    ResultadoLogin.Entrado
                }
                SupabaseApi.ResultadoAuth.CodigoInvalido -> ResultadoLogin.CodigoInvalido
                SupabaseApi.ResultadoAuth.SinRed -> ResultadoLogin.SinRed
                is SupabaseApi.ResultadoAuth.Error -> ResultadoLogin.Error(r.mensaje)
            }
        }

    fun cerrarSesion() = store.limpiar()

    // --- Checkout ---

    sealed class ResultadoCompra {
        data class AbrirUrl(val url: String) : ResultadoCompra()
        object SinRed : ResultadoCompra()
        data class Error(val mensaje: String) : ResultadoCompra()
    }

    suspend fun crearCheckout(planId: String, metodoClave: String): ResultadoCompra =
        withContext(Dispatchers.IO) {
            // With no token, this returns without any network call.
            val token0 = store.accessToken ?: return@withContext ResultadoCompra.Error("sin sesión")
            var resultado = SupabaseApi.crearCheckout(token0, planId, metodoClave)

            // Si el jwt caducó, refrescar y reintentar una vez.
            if (resultado is SupabaseApi.ResultadoChk.NoAutorizado) {
                val refresh = store.refreshToken
                if (refresh != null) {
                    val nuevo = SupabaseApi.refrescarSesion(refresh)
                    if (nuevo is SupabaseApi.ResultadoAuth.Ok) {
                        store.guardarSesion(
                            nuevo.sesion.accessToken, nuevo.sesion.refreshToken,
                            nuevo.sesion.userId, nuevo.sesion.email ?: store.email
                        )
                        // The retry happens only if the refresh worked. Otherwise the first
                        // NoAutorizado falls through to "sesión vencida".
                        resultado = SupabaseApi.crearCheckout(nuevo.sesion.accessToken, planId, metodoClave)
                    }
                }
            }
            when (val r = resultado) {
                is SupabaseApi.ResultadoChk.Ok -> ResultadoCompra.AbrirUrl(r.url)
                SupabaseApi.ResultadoChk.SinRed -> ResultadoCompra.SinRed
                SupabaseApi.ResultadoChk.NoAutorizado -> ResultadoCompra.Error("sesión vencida")
                is SupabaseApi.ResultadoChk.Error -> ResultadoCompra.Error(r.mensaje)
            }
        }

    // --- Referidos ---

    data class ResumenReferidos(
        val codigo: String, val invitados: Int, val premiados: Int,
        val pendientes: Int, val diasGanados: Int,
        val diasInvitador: Int, val diasInvitado: Int,
    )

    sealed class ResultadoResumen {
        data class Ok(val resumen: ResumenReferidos) : ResultadoResumen()
        object SinRed : ResultadoResumen()
        data class Error(val mensaje: String) : ResultadoResumen()
    }

    sealed class ResultadoCodigo {
        object Ok : ResultadoCodigo()
        data class Rechazado(val motivo: String) : ResultadoCodigo()
        object SinRed : ResultadoCodigo()
        data class Error(val mensaje: String) : ResultadoCodigo()
    }

    /** Resumen de referidos con renovación de token si hace falta. */
    suspend fun resumenReferidos(): ResultadoResumen = withContext(Dispatchers.IO) {
        // The predicate tells conToken which answer means the token expired. A null result happens
        // only when there is no access token.
        val r = conToken({ SupabaseApi.miResumenReferidos(it) })
            { it is SupabaseApi.ResultadoRef.NoAutorizado }
        when (r) {
            null -> ResultadoResumen.Error("sin sesión")
            is SupabaseApi.ResultadoRef.Ok -> ResultadoResumen.Ok(
                ResumenReferidos(r.resumen.codigo, r.resumen.invitados, r.resumen.premiados,
                    r.resumen.pendientes, r.resumen.diasGanados,
                    r.resumen.diasInvitador, r.resumen.diasInvitado)
            )
            SupabaseApi.ResultadoRef.SinRed -> ResultadoResumen.SinRed
            SupabaseApi.ResultadoRef.NoAutorizado -> ResultadoResumen.Error("sesión vencida")
            is SupabaseApi.ResultadoRef.Error -> ResultadoResumen.Error(r.mensaje)
        }
    }

    /** Aplicar el código de referido de quien invitó. */
    suspend fun aplicarCodigoReferido(codigo: String, aparato: String): ResultadoCodigo =
        withContext(Dispatchers.IO) {
            // Only the code is trimmed; aparato is passed as given.
            val r = conToken({ SupabaseApi.aplicarCodigo(it, codigo.trim(), aparato) })
                { it is SupabaseApi.ResultadoCodigo.NoAutorizado }
            when (r) {
                null -> ResultadoCodigo.Error("sin sesión")
                SupabaseApi.ResultadoCodigo.Ok -> ResultadoCodigo.Ok
                is SupabaseApi.ResultadoCodigo.Rechazado -> ResultadoCodigo.Rechazado(r.motivo)
                SupabaseApi.ResultadoCodigo.SinRed -> ResultadoCodigo.SinRed
                SupabaseApi.ResultadoCodigo.NoAutorizado -> ResultadoCodigo.Error("sesión vencida")
                is SupabaseApi.ResultadoCodigo.Error -> ResultadoCodigo.Error(r.mensaje)
            }
        }

    /**
     * Ejecuta una llamada autenticada renovando el token una vez si caduca.
     * Devuelve null si no hay sesión.
     */
    private fun <T> conToken(llamar: (String) -> T, caducado: (T) -> Boolean): T? {
        // There is at most one refresh and one retry. The retry's answer is returned even if it is
        // still unauthorized. If the refresh token is missing or the refresh fails, the first
        // answer is returned for the caller to map.
        val token = store.accessToken ?: return null
        val r = llamar(token)
        if (caducado(r)) {
            val refresh = store.refreshToken
            if (refresh != null) {
                val nuevo = SupabaseApi.refrescarSesion(refresh)
                if (nuevo is SupabaseApi.ResultadoAuth.Ok) {
                    store.guardarSesion(nuevo.sesion.accessToken, nuevo.sesion.refreshToken,
                        nuevo.sesion.userId, nuevo.sesion.email ?: store.email)
                    return llamar(nuevo.sesion.accessToken)
                }
            }
        }
        return r
    }

    // --- Sincronización ---

    /**
     * Lee la licencia desde Supabase y actualiza el caché local.
     * Devuelve true si se logró sincronizar.
     */
    suspend fun sincronizar(): Boolean = withContext(Dispatchers.IO) { sincronizarInterno() }

    /**
     * Emits the state once a sync with the server has returned, so a gate first drawn from
     * local data follows the server; afterwards, again whenever the stored session or licence
     * changes (a sign-in or sign-out made elsewhere in the app).
     */
    fun estadoFlow(): Flow<Estado> = callbackFlow {
        // The listener is registered before the sync, so store changes made by the sync are also
        // emitted. trySend is used because the callback is not suspending. dejar runs when the
        // collector closes.
        val dejar = store.observar { trySend(estado()) }
        // The sync's Boolean is ignored, so the state below is sent whether or not the server
        // answered.
        sincronizar()
        // The distinctUntilChanged below drops repeats, such as a store change that leaves the
        // same state. Data-class states compare by their days.
        send(estado())
        awaitClose(dejar)
    }.distinctUntilChanged()

    /**
     * This blocks while the request runs, so the public callers wrap it in Dispatchers.IO. It
     * returns false at once without a token or userId.
     */
    private fun sincronizarInterno(): Boolean {
        val token0 = store.accessToken ?: return false
        val user = store.userId ?: return false

        // The stored user id is reused for the retry, even if the refreshed session reports a
        // different one.
        var r = SupabaseApi.leerLicencia(token0, user)
        if (r is SupabaseApi.ResultadoLic.NoAutorizado) {
            val refresh = store.refreshToken
            if (refresh != null) {
                val nuevo = SupabaseApi.refrescarSesion(refresh)
                if (nuevo is SupabaseApi.ResultadoAuth.Ok) {
                    store.guardarSesion(nuevo.sesion.accessToken, nuevo.sesion.refreshToken,
                        nuevo.sesion.userId, nuevo.sesion.email ?: store.email)
                    r = SupabaseApi.leerLicencia(nuevo.sesion.accessToken, user)
                }
            }
        }
        // SinRed, a NoAutorizado left after a failed refresh, and Error all return false and leave
        // the last sync day unchanged, so the grace period stays available.
        return when (r) {
            is SupabaseApi.ResultadoLic.Ok -> {
                // The server's trial and paid days are stored together with today's epoch day.
                store.guardarLicencia(
                    r.licencia.trialStartedEpochDay,
                    r.licencia.paidUntilEpochDay,
                    LocalDate.now().toEpochDay()
                )
                true
            }
            SupabaseApi.ResultadoLic.SinFila -> {
                // Sin fila en el servidor: se marca la sincronización y se fija el inicio local si falta.
                store.lastSyncEpochDay = LocalDate.now().toEpochDay()
                if (store.trialStartedEpochDay < 0) {
                    store.trialStartedEpochDay = LocalDate.now().toEpochDay()
                }
                true
            }
            else -> false
        }
    }
}
