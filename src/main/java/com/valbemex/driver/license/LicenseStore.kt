package com.valbemex.driver.license

import android.content.Context
import android.content.SharedPreferences

/**
 * Session and licence cache in private SharedPreferences. Epoch days are -1 when unset.
 */
class LicenseStore(context: Context) {
    private val prefs = context.getSharedPreferences("valbemex_licencia", Context.MODE_PRIVATE)

    val email: String? get() = prefs.getString(K_EMAIL, null)
    val accessToken: String? get() = prefs.getString(K_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(K_REFRESH, null)
    val userId: String? get() = prefs.getString(K_USER, null)
    /**
     * A session needs both the access token and the user id. The refresh token and e-mail may be
     * null.
     */
    val haySesion: Boolean get() = accessToken != null && userId != null

    var trialStartedEpochDay: Long
        get() = prefs.getLong(K_TRIAL, -1L)
        set(v) { prefs.edit().putLong(K_TRIAL, v).apply() }
    val paidUntilEpochDay: Long get() = prefs.getLong(K_PAID, -1L)
    var lastSyncEpochDay: Long
        get() = prefs.getLong(K_SYNC, -1L)
        set(v) { prefs.edit().putLong(K_SYNC, v).apply() }

    fun guardarSesion(access: String, refresh: String?, userId: String, email: String?) {
        // putString with null removes the key, so a null refresh token or e-mail clears any older
        // stored one.
        prefs.edit().putString(K_ACCESS, access).putString(K_REFRESH, refresh)
            .putString(K_USER, userId).putString(K_EMAIL, email).apply()
    }

    fun guardarLicencia(trial: Long, paid: Long, lastSync: Long) {
        // All three values go in one edit and are committed together.
        prefs.edit().putLong(K_TRIAL, trial).putLong(K_PAID, paid).putLong(K_SYNC, lastSync).apply()
    }

    /**
     * Forgets the session and the synced licence. The trial start stays: it belongs to this
     * device, so signing out and in again does not restart the trial.
     */
    fun limpiar() {
        prefs.edit().remove(K_EMAIL).remove(K_ACCESS).remove(K_REFRESH).remove(K_USER)
            .remove(K_PAID).remove(K_SYNC).apply()
    }

    /** Calls [oyente] after every change of the stored values; returns what stops it. */
    fun observar(oyente: () -> Unit): () -> Unit {
        // SharedPreferences holds listeners only weakly. The returned function keeps this one
        // alive, so the caller must keep it or the callbacks may stop.
        val escucha = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> oyente() }
        prefs.registerOnSharedPreferenceChangeListener(escucha)
        return { prefs.unregisterOnSharedPreferenceChangeListener(escucha) }
    }

    private companion object {
        const val K_EMAIL = "email"
        const val K_ACCESS = "access_token"
        const val K_REFRESH = "refresh_token"
        const val K_USER = "user_id"
        const val K_TRIAL = "trial_started_epoch_day"
        const val K_PAID = "paid_until_epoch_day"
        const val K_SYNC = "last_sync_epoch_day"
    }
}
