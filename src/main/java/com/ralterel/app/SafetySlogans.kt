/*
 * Picks one safety slogan per local day from the ticked built-in and custom (id, text) pairs,
 * storing only the ticked ids as a comma-separated string under PREF_KEY. Reads decode that string
 * against the current entries, build a pool of texts with poolFor, and index it by epoch day.
 * Writes re-read the stored set, change one id and re-encode in catalogue order. The overloads
 * without customs treat only built-in ids as known, so a stored custom id is dropped when they
 * read. resumeRepaint joins localEpochDay and repaintDue to decide whether a resumed screen needs
 * a new slogan.
 */
package com.ralterel.app

import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId

/**
 * One safety slogan painted per day. The daily pick is derived from the local
 * epoch day, so nothing stores it - SharedPreferences keeps only which slogans
 * are ticked.
 */
object SafetySlogans {

    /**
     * Only isCustomId checks this prefix; nothing here adds it to ids.
     */
    const val CUSTOM_PREFIX = "custom:"
    const val PREF_KEY = "slogan_selected_csv"

    /**
     * Order matters: encode writes ids in this order and the daily index walks it, so inserting or
     * reordering shifts which slogan falls on each day. The first element of each pair is the
     * stored key, so renaming one drops it from saved selections on the next decode.
     */
    val ALL: List<Pair<String, String>> = listOf(
        Pair("safety_first", "Safety first \u2014 because lives matter."),
        Pair("think_safe", "Think safe. Work safe. Go home safe."),
        Pair("stop_look", "Stop, look, assess \u2014 then act."),
        Pair("zero_harm", "Zero harm is everyone's job."),
        Pair("see_say", "See it. Say it. Fix it."),
        Pair("ppe", "PPE is the last line \u2014 wear it every time."),
        Pair("shortcuts", "Shortcuts cut life short."),
        Pair("report", "Report every hazard \u2014 silence helps no one."),
        Pair("right_way", "The right way is the safe way."),
        Pair("stay_alert", "Stay alert \u2014 don't get hurt."),
        Pair("plan_work", "Plan the work. Work the plan."),
        Pair("lift_safe", "Lift safe, rig right, check twice."),
        Pair("housekeeping", "Good housekeeping prevents slips, trips and falls."),
        Pair("height", "Working at height? Tie off \u2014 every time."),
        Pair("hands", "Watch your hands \u2014 they cannot be replaced."),
        Pair("team", "Safety is a team game \u2014 look out for each other."),
        Pair("home_safe", "Your family is waiting \u2014 work safe today."),
        Pair("no_rush", "No job is so urgent that it cannot be done safely."),
        Pair("check_tools", "Check your tools before you use them."),
        Pair("speak_up", "If it looks unsafe, speak up and stop the job.")
    )

    fun isCustomId(id: String): Boolean = id.startsWith(CUSTOM_PREFIX)

    /** Built-in slogans followed by the user's custom ones. */
    fun entries(customs: List<Pair<String, String>>): List<Pair<String, String>> =
        ALL + customs

    fun encode(ids: Set<String>): String = encode(ids, emptyList())

    /**
     * Walks the catalogue rather than the set, so output order is stable and ids not in entries
     * are dropped; {"ppe","see_say"} encodes as "see_say,ppe".
     */
    fun encode(ids: Set<String>, customs: List<Pair<String, String>>): String =
        entries(customs).map { it.first }.filter { it in ids }.joinToString(",")

    fun decode(csv: String?): Set<String> = decode(csv, emptyList())

    fun decode(csv: String?, customs: List<Pair<String, String>>): Set<String> {
        // An empty result is what poolFor turns into the full built-in pool.
        if (csv.isNullOrBlank()) return emptySet()
        val known = entries(customs).map { it.first }.toSet()
        // Trimming tolerates spaces after commas; empty pieces and unknown ids are filtered, and
        // duplicates collapse in the set.
        return csv.split(",").map { it.trim() }.filter { it in known }.toSet()
    }

    fun selectedIds(prefs: SharedPreferences): Set<String> =
        decode(prefs.getString(PREF_KEY, null))

    fun selectedIds(prefs: SharedPreferences, customs: List<Pair<String, String>>): Set<String> =
        decode(prefs.getString(PREF_KEY, null), customs)

    fun poolFor(selected: Set<String>): List<String> = poolFor(selected, emptyList())

    /** An empty selection, or one matching nothing, falls back to the full built-in pool. */
    fun poolFor(selected: Set<String>, customs: List<Pair<String, String>>): List<String> =
        if (selected.isEmpty()) ALL.map { it.second }
        else entries(customs).filter { it.first in selected }.map { it.second }
            .ifEmpty { ALL.map { it.second } }

    fun pool(prefs: SharedPreferences): List<String> =
        poolFor(selectedIds(prefs))

    fun pool(prefs: SharedPreferences, customs: List<Pair<String, String>>): List<String> =
        poolFor(selectedIds(prefs, customs), customs)

    /** index = floorMod(epochDay, size). */
    fun sloganForEpochDay(epochDay: Long, pool: List<String>): String {
        require(pool.isNotEmpty()) { "slogan pool must not be empty" }
        // floorMod keeps the index in 0 until size even for negative days: day 19000 with 20
        // slogans gives 0, day -1 gives 19. Changing the selection changes the size and so can
        // change today's pick.
        val idx = Math.floorMod(epochDay, pool.size.toLong()).toInt()
        return pool[idx]
    }

    /**
     * The same instant can fall on different dates in different zones, so the day turns over at
     * local midnight of the given zone.
     */
    fun localEpochDay(nowMs: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toEpochDay()

    /** The slogan for today in the system time zone. */
    fun forToday(prefs: SharedPreferences, nowMs: Long = System.currentTimeMillis()): String =
        forDay(prefs, nowMs, ZoneId.systemDefault())

    fun forToday(prefs: SharedPreferences, customs: List<Pair<String, String>>,
                 nowMs: Long = System.currentTimeMillis()): String =
        sloganForEpochDay(localEpochDay(nowMs, ZoneId.systemDefault()), pool(prefs, customs))

    /**
     * Uses the built-in-only pool, so custom selections are not considered here.
     */
    fun forDay(prefs: SharedPreferences, nowMs: Long, zone: ZoneId): String =
        sloganForEpochDay(localEpochDay(nowMs, zone), pool(prefs))

    /**
     * On resume, repaint only when the local day differs from what is
     * painted; null means leave the current slogan alone.
     */
    fun resumeRepaint(paintedDay: Long, pool: List<String>, nowMs: Long,
                      zone: ZoneId): Pair<Long, String>? {
        val today = localEpochDay(nowMs, zone)
        if (!repaintDue(paintedDay, today)) return null
        // Returns the new day along with the slogan so the caller can remember what is painted.
        return today to sloganForEpochDay(today, pool)
    }

    fun toggle(prefs: SharedPreferences, id: String): Set<String> =
        toggle(prefs, id, emptyList())

    fun toggle(prefs: SharedPreferences, id: String, customs: List<Pair<String, String>>): Set<String> {
        // The current selection decides the direction: present ids are turned off, absent ones on.
        setSelected(prefs, id, id !in selectedIds(prefs, customs), customs)
        // Reads back the stored value so the caller sees the set as encoded, with unknown ids
        // already removed.
        return selectedIds(prefs, customs)
    }

    fun setSelected(prefs: SharedPreferences, id: String, on: Boolean) {
        setSelected(prefs, id, on, emptyList())
    }

    /** Unknown ids are ignored. */
    fun setSelected(prefs: SharedPreferences, id: String, on: Boolean,
                    customs: List<Pair<String, String>>) {
        // An unknown id causes no write at all, leaving the stored string untouched.
        if (entries(customs).none { it.first == id }) return
        val next = withSelection(selectedIds(prefs, customs), id, on)
        prefs.edit().putString(PREF_KEY, encode(next, customs)).apply()
    }

    /**
     * Only computes the new set; storing it is left to the caller.
     */
    fun afterCustomDelete(selected: Set<String>, deletedId: String): Set<String> =
        selected - deletedId

    fun withSelection(current: Set<String>, id: String, on: Boolean): Set<String> {
        // Works on a copy so the caller's set is never mutated.
        val next = current.toMutableSet()
        if (on) next.add(id) else next.remove(id)
        return next
    }

    /**
     * Any difference counts, including a day earlier than the painted one after a zone change.
     */
    fun repaintDue(paintedDay: Long, todayDay: Long): Boolean = paintedDay != todayDay
}
