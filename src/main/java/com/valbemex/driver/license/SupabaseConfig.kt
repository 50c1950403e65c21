package com.valbemex.driver.license

import android.content.Context
import java.util.Properties

/**
 * Server address and public (anon) key of the account backend, read from the
 * `supabase.properties` asset (plain `CLAVE=valor` lines). A missing file or key leaves the
 * value blank, and the sign-in screen then says the build has no server configured.
 */
object SupabaseConfig {
    var SUPABASE_URL: String = ""
        /**
         * Only this module assigns these values, normally through cargar.
         */
        internal set
    var SUPABASE_ANON_KEY: String = ""
        internal set

    /** True when both the URL and the key are set. */
    val configurado: Boolean get() = SUPABASE_URL.isNotBlank() && SUPABASE_ANON_KEY.isNotBlank()

    /** Lee (o relee) el archivo de ajustes de los assets. */
    fun cargar(context: Context) {
        val p = Properties()
        try {
            // Properties.load reads the file as ISO-8859-1.
            context.assets.open("supabase.properties").use { p.load(it) }
        } catch (e: Exception) { /* sin archivo: queda sin configurar */ }
        // Both values are always reassigned, so reloading without the file clears any earlier
        // ones.
        SUPABASE_URL = p.getProperty("SUPABASE_URL", "").trim()
        SUPABASE_ANON_KEY = p.getProperty("SUPABASE_ANON_KEY", "").trim()
    }
}
