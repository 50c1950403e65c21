package com.valbemex.driver.i18n

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Guarda el país activo y decide cuál usar la primera vez:
 *  1) Si nunca has elegido ninguno manualmente → se DETECTA una vez y se recuerda.
 *  2) Si ya elegiste uno a mano → ese se usa.
 *
 * "Elegido a mano" se guarda aparte.
 */
class RegionRepository(context: Context) {

    /**
     * The application context outlives any Activity passed in.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** El país que debe usar la app AHORA mismo. */
    val perfil: RegionProfile
        get() = RegionProfile.porCodigo(codigoActivo())

    /** true si TÚ elegiste el país a mano. */
    fun esManual(): Boolean = prefs.getBoolean(CLAVE_MANUAL, false)

    /** Tú eliges el país a mano. */
    fun elegirManualmente(codigo: String) {
        // Both keys are written in one apply(), so the code and the manual flag change together.
        prefs.edit()
            .putString(CLAVE_CODIGO, codigo.uppercase())
            .putBoolean(CLAVE_MANUAL, true)
            .apply()
    }

    /** Vuelves a "automático": la app volverá a detectar el país. */
    fun volverAutomatico() {
        // Removing the code makes the next codigoActivo() detect the country again.
        prefs.edit()
            .remove(CLAVE_CODIGO)
            .putBoolean(CLAVE_MANUAL, false)
            .apply()
    }

    /** Código de país activo. Si nunca se eligió, lo detecta (una sola vez) y lo recuerda. */
    private fun codigoActivo(): String {
        // A stored code wins whatever CLAVE_MANUAL says. An unsupported detected code such as "DE"
        // stays stored, so perfil gives MX and detection does not run again until
        // volverAutomatico().
        prefs.getString(CLAVE_CODIGO, null)?.let { return it }
        val detectado = detectar()
        prefs.edit().putString(CLAVE_CODIGO, detectado).apply()
        return detectado
    }

    /** Averigua el país con la señal del celular; si no se puede, usa el idioma; si no, el predeterminado. */
    private fun detectar(): String {
        // The network country comes from where the phone is now, so it is tried before the SIM's
        // country.
        try {
            val telefono = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            telefono?.networkCountryIso?.takeIf { it.isNotBlank() }?.let { return it.uppercase() }
            telefono?.simCountryIso?.takeIf { it.isNotBlank() }?.let { return it.uppercase() }
        } catch (_: Exception) {
            // Sin permiso o no se pudo leer: seguimos abajo.
        }
        // Respaldo: el país del idioma del celular.
        Locale.getDefault().country.takeIf { !it.isNullOrBlank() }?.let { return it.uppercase() }
        // This is reached when the locale has no country.
        return RegionProfile.PREDETERMINADO.codigo
    }

    companion object {
        private const val PREFS = "region_prefs"
        private const val CLAVE_CODIGO = "codigo_pais"
        private const val CLAVE_MANUAL = "elegido_a_mano"
    }
}
