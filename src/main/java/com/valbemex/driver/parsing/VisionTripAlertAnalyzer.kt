package com.valbemex.driver.parsing

/**
 * Vision fallback for offer cards. Nothing turns it on; only the provider choice that
 * ApiSettingsRepository stores lives here.
 */
object VisionTripAlertAnalyzer {
    /** Vision API providers a key can be saved for. */
    enum class Provider {
        /**
         * Only the names live here; this type holds no key, endpoint or call.
         */
        GEMINI,
        ANTHROPIC
    }
}
