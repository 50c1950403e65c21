package com.valbemex.driver.model

data class DangerZone(
    val id:          String,
    val label:       String,
    val lat:         Double,
    val lng:         Double,
    val radiusMeters: Double        = 800.0,
    // Activity window — hours 0-23
    val startHour:   Int,           // e.g. 21 (9 PM)
    val endHour:     Int,           // e.g. 2  (2 AM next day) or 23
    val daysOfWeek:  Set<Int>       = emptySet(), // 1=Mon..7=Sun, empty = all
    val note:        String         = "",
    val source:      DangerZoneSource = DangerZoneSource.LOCAL,
    val createdAt:   Long           = System.currentTimeMillis()
) {
    /**
     * Returns true if this zone is active at the given epoch millis.
     * Handles midnight wrap-around: startHour=21, endHour=2 → 21,22,23,0,1
     */
    fun isActiveAt(nowMillis: Long): Boolean {
        // Hour and day come from the device's default time zone.
        val cal  = java.util.Calendar.getInstance().apply { timeInMillis = nowMillis }
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val dow  = cal.get(java.util.Calendar.DAY_OF_WEEK) // 1=Sun ... 7=Sat
        // Normalise DOW to 1=Mon..7=Sun
        val dowMon = if (dow == java.util.Calendar.SUNDAY) 7 else dow - 1

        // The day tested is that of nowMillis, so the 0–1 AM part of a 21→2 window needs the
        // following day listed.
        if (daysOfWeek.isNotEmpty() && dowMon !in daysOfWeek) return false

        // An endHour equal to startHour takes the wrap branch, which matches every hour, so the
        // zone is active all day.
        return if (endHour > startHour) {
            hour in startHour until endHour
        } else {
            // Wraps midnight: e.g. 21 → 2
            hour >= startHour || hour < endHour
        }
    }
}
