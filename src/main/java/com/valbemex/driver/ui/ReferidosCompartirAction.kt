package com.valbemex.driver.ui

import android.content.Context
import com.valbemex.driver.license.LicenseManager

/**
 * Devuelve la acción que comparte el código de referido.
 */
internal fun ReferidosCompartirAction(
    ctx: Context,
    r: LicenseManager.ResumenReferidos,
): () -> Unit = { compartirCodigo(ctx, r) }
