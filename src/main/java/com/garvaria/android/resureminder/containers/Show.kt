/*
 * Holds one show's band, date, timestamps, stage, active flag and alarm id, with -1, null and
 * false as defaults.
 */
package com.garvaria.android.resureminder.containers

import java.sql.Timestamp

class Show(
    var id: Int = -1,
    var band: String? = null,
    var date: String? = null,
    var startingTime: Timestamp? = null,
    var endTime: Timestamp? = null,
    var stage: String? = null,
    var active: Boolean = false,
    var alarmId: Int = -1
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Show
        // Only the band counts, so two shows by one band compare equal whatever their times or
        // stage.
        return band == other.band
    }

    override fun hashCode(): Int {
        return band?.hashCode() ?: 0
    }
}
