package com.valbemex.driver

/**
 * These flags are inlined compile-time constants; changing one requires rebuilding every user.
 */
const val FEATURE_AUTO_ACTUALIZACION: Boolean = true
const val FEATURE_ZONAS_ACTIVO: Boolean = true
const val FEATURE_CONFIG_REMOTA: Boolean = false
