package com.valbemex.driver

/**
 * A const val is inlined at each use, so changes need recompiling.
 */
const val APP_VERSION: String = "1.8.5-mapa-restaurado-velocidad"
