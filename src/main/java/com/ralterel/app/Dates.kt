package com.ralterel.app

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date formatting and conversion helpers. */
object Dates {
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val stampFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    /** Today as ISO yyyy-MM-dd (local). */
    fun today(): String = dayFmt.format(Date())

    /** An epoch (ms) as ISO yyyy-MM-dd (local). */
    fun dayOf(epochMs: Long): String = dayFmt.format(Date(epochMs))

    /** An epoch (ms) as "yyyy-MM-dd HH:mm" (local). */
    fun stampOf(epochMs: Long): String = stampFmt.format(Date(epochMs))

    /**
     * An ISO yyyy-MM-dd date as an Excel serial-day number (days since 1899-12-30), so a
     * spreadsheet treats it as a real date, not text.
     */
    @Throws(ParseException::class)
    fun excelSerial(yyyyMmDd: String): Double {
        // Unparseable input throws ParseException rather than reaching the 0.0 fallback.
        val d = dayFmt.parse(yyyyMmDd) ?: return 0.0
        val epoch25569 = 25569.0 // days from 1899-12-30 to 1970-01-01
        // The date is parsed as local midnight. At UTC, 1970-01-02 is 86,400,000 ms, giving 1.0 +
        // 25569 = 25570.0.
        val localMs = d.time + dayFmt.timeZone.getOffset(d.time)
        return Math.floor(localMs.toDouble() / 86_400_000.0) + epoch25569
    }
}
