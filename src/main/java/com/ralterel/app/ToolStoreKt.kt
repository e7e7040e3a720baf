@file:JvmName("ToolStoreKt")

package com.ralterel.app

import java.time.LocalDate

/** Today's date as ISO "yyyy-MM-dd". */
fun todayIso(): String = LocalDate.now().toString()

/** Format an ISO "yyyy-MM-dd" date as "dd-MMM-yyyy" (e.g. 25-Jul-2026). Leaves
 *  anything it can't parse untouched. */
fun formatDisplayDate(iso: String): String {
    val parts = iso.trim().split("-")
    if (parts.size != 3) return iso
    val y = parts[0].toIntOrNull() ?: return iso
    val m = parts[1].toIntOrNull() ?: return iso
    val d = parts[2].toIntOrNull() ?: return iso
    // Day 31 passes for every month, so "2026-02-31" becomes "31-Feb-2026".
    if (m !in 1..12 || d !in 1..31 || y < 1000) return iso
    val mon = arrayOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")[m - 1]
    // For example "2026-07-05" becomes "05-Jul-2026".
    return "%02d-%s-%04d".format(d, mon, y)
}
