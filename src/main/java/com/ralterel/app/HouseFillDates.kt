/*
 * Formats the current date as text in two fixed layouts.
 */
package com.ralterel.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object HouseFillDates {
    /**
     * Locale.ENGLISH keeps month names English whatever the device locale; the default time zone
     * decides the day.
     */
    fun todayLong(): String =
        SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(Date())

    fun todayMmDdYyyy(): String =
        SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(Date())
}
