package com.ralterel.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date conversion and checking helpers for date fields.
 */
object HouseDates {

    /** "dd/mm/yyyy" (leading zeros optional) -> "yyyy-MM-dd", or null. Dates that don't exist,
     *  such as "31/02/2026", give null. */
    fun isoFromDdMmYyyy(s: String): String? {
        // The whole trimmed string must match, and "3/7/2026" becomes "2026-07-03".
        val m = Regex("""(\d{1,2})/(\d{1,2})/(\d{4})""").matchEntire(s.trim()) ?: return null
        val day = m.groupValues[1]
        val month = m.groupValues[2]
        val year = m.groupValues[3]
        // Zero-padding comes first because isRealIsoDate needs exactly two-digit month and day.
        val iso = "%04d-%02d-%02d".format(Locale.US, year.toInt(), month.toInt(), day.toInt())
        return if (isRealIsoDate(iso)) iso else null
    }

    /** STRICT, non-forgiving yyyy-MM-dd check — calendar-rolling dates like 2026-02-31 are
     *  rejected. */
    fun isRealIsoDate(s: String): Boolean {
        // The pattern pins the exact shape first. Non-lenient parsing then rejects days or months
        // that don't exist.
        if (!Regex("""\d{4}-\d{2}-\d{2}""").matches(s)) return false
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.isLenient = false
        return runCatching { sdf.parse(s) }.getOrNull() != null
    }

    /** Date check: null = fine. A blank value, one that is not an exact yyyy-MM-dd date, one more
     *  than 1 year in the future or more than 2 years in the past gets an issue text. Reference
     *  "today" is passed in as todayIso; if it doesn't parse, no issue is reported. */
    fun darDateIssue(raw: String, todayIso: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return "no date given"
        if (!isRealIsoDate(s)) return "not a valid yyyy-MM-dd date"
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val d = runCatching { sdf.parse(s) }.getOrNull() ?: return "not a valid yyyy-MM-dd date"
        // An unparseable todayIso skips the range checks and reports no issue.
        val today = runCatching { sdf.parse(todayIso) }.getOrNull() ?: return null
        val cal = Calendar.getInstance()
        cal.time = today
        cal.add(Calendar.YEAR, -2)              // exactly 2 years back is allowed
        // With today 2026-05-10, 2024-05-10 passes and 2024-05-09 fails; 2027-05-10 passes and
        // 2027-05-11 fails.
        if (d.before(cal.time)) return "more than 2 years in the past"
        // cal was moved back two years, so it is reset to today before adding.
        cal.time = today
        cal.add(Calendar.YEAR, 1)               // exactly 1 year ahead is allowed
        if (d.after(cal.time)) return "more than 1 year in the future"
        return null
    }
}
