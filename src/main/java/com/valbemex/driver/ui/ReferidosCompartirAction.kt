package com.valbemex.driver.ui

import android.content.Context
import android.content.Intent
import com.valbemex.driver.i18n.Textos
import com.valbemex.driver.license.LicenseManager

/**
 * Devuelve la acción que comparte el código de referido.
 */
internal fun ReferidosCompartirAction(
    ctx: Context,
    r: LicenseManager.ResumenReferidos,
): () -> Unit = { compartirCodigo(ctx, r) }

/** Opens the share sheet with the invitation message carrying the code. */
internal fun compartirCodigo(ctx: Context, r: LicenseManager.ResumenReferidos) {
    val envio = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, Textos.f("ref_mensaje_compartir", r.codigo, r.diasInvitado))
    }
    ctx.startActivity(Intent.createChooser(envio, Textos.get("ref_compartir")))
}
