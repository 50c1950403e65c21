package com.valbemex.driver.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

/**
 * Ubicación del dispositivo sin dependencia de Play Services.
 *  - [lastKnown]: inmediata, sin disparar el radio.
 *  - [requestFreshFix]: una lectura rápida única.
 *  - [iniciarSeguimientoLigero]: seguimiento opt-in por network con intervalo
 *    largo y distancia mínima, apagable al detener.
 */
object DeviceLocation {

    /**
     * Non-null only while light tracking is registered. This guards against registering a second
     * listener.
     */
    private var listenerActivo: LocationListener? = null

    // Última posición real del seguimiento ligero (más fresca que getLastKnownLocation).
    @Volatile private var ultimaActiva: Pair<Double, Double>? = null

    /**
     * Only coarse location permission is checked.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Última ubicación conocida sin solicitar un fix nuevo. Nunca dispara el radio. */
    fun lastKnown(context: Context): Pair<Double, Double>? {
        if (!hasPermission(context)) return null
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            // Se queda con la ubicación más reciente entre los proveedores.
            var mejor: Location? = null
            // Every provider is queried and the newest fix by Location.time wins, so list order
            // does not matter. A provider that throws is skipped.
            for (proveedor in listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
                LocationManager.GPS_PROVIDER,
            )) {
                val loc = try { lm.getLastKnownLocation(proveedor) } catch (_: Exception) { null } ?: continue
                if (mejor == null || loc.time > mejor.time) mejor = loc
            }
            mejor?.let { it.latitude to it.longitude }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Lectura única de una ubicación reciente. Puede tardar segundos. [onResult]
     * recibe el par o null si no llegó antes de [timeoutMs].
     */
    fun requestFreshFix(
        context: Context,
        timeoutMs: Long = 6_000L,
        onResult: (Pair<Double, Double>?) -> Unit,
    ) {
        if (!hasPermission(context)) { onResult(null); return }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) { onResult(null); return }
        // Si ya hay algo cacheado, úsalo y ahorrate el fix.
        lastKnown(context)?.let { onResult(it); return }
        // Network is preferred over GPS. If neither provider is enabled, the result is null right
        // away.
        val proveedor = when {
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            else -> null
        }
        if (proveedor == null) { onResult(null); return }
        // resuelto se evalúa en el listener y en el timeout; ambos corren en el hilo
        // principal, así que solo uno de los dos entrega el resultado.
        var resuelto = false
        val handler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (resuelto) return
                resuelto = true
                try { lm.removeUpdates(this) } catch (_: Exception) {}
                onResult(location.latitude to location.longitude)
            }
        }
        // On timeout the listener is unregistered, so a late fix cannot deliver a second result.
        handler.postDelayed({
            if (resuelto) return@postDelayed
            resuelto = true
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
            onResult(null)
        }, timeoutMs)
        // If registration throws, resuelto is set so the pending timeout does nothing and onResult
        // gets exactly one null.
        try {
            lm.requestSingleUpdate(proveedor, listener, Looper.getMainLooper())
        } catch (_: SecurityException) {
            resuelto = true
            onResult(null)
        } catch (_: Exception) {
            resuelto = true
            onResult(null)
        }
    }

    /**
     * La última posición del seguimiento ligero o, si no hay, la última conocida;
     * null si no hay nada.
     */
    fun mejorUbicacionDisponible(context: Context): Pair<Double, Double>? =
        ultimaActiva ?: lastKnown(context)

    /**
     * Escucha pasiva liviana: solo network (no usa GPS), updates cada >= 2 min y
     * >= 300 m. Se apaga con [detenerSeguimientoLigero].
     */
    fun iniciarSeguimientoLigero(context: Context) {
        // Calling this while tracking is active does nothing. It also returns silently without
        // permission or with the network provider disabled.
        if (listenerActivo != null || !hasPermission(context)) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Written on the main looper and read from any thread, hence @Volatile.
                ultimaActiva = location.latitude to location.longitude
            }
        }
        try {
            lm.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                /* minTimeMs = */ 120_000L,
                /* minDistanceM = */ 300f,
                listener,
                Looper.getMainLooper(),
            )
            // Set only after registration succeeds, so a failed attempt can be retried later.
            listenerActivo = listener
        } catch (_: Exception) {
            // Sin seguimiento: mejorUbicacionDisponible cae a la última conocida.
        }
    }

    fun detenerSeguimientoLigero(context: Context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        listenerActivo?.let { listener ->
            try { lm?.removeUpdates(listener) } catch (_: Exception) {}
        }
        listenerActivo = null
        // Cleared so mejorUbicacionDisponible does not return a stale tracked position and falls
        // back to lastKnown.
        ultimaActiva = null
    }
}
