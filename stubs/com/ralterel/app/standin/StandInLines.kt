// Part of the local stand-in server (see StandInServer): the stand-in model's reply to a prompt
// that asks for plain lines "in exactly this form" (a template line with <placeholders>) about a
// calendar text it sends. It reads the calendar the way the prompt describes it: each activity
// belongs to the day number before it, numbers that break the month's run are spill-over. Each
// placeholder is filled from that: a date pattern with the day in the month the prompt names, a
// type by the prompt's own "contains ... -> word" rules, anything else with the activity's text.
package com.ralterel.app.standin

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

object StandInLines {

    private val MONTH = Regex("(?i)\\b(January|February|March|April|May|June|July|August|September|October|November|December)\\s+(\\d{4})")
    private val DAY = Regex("(?i)^(\\d{1,2})(st|nd|rd|th)?(\\s+\\p{L}+)?$")
    private val WEEKDAYS = setOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")

    /** The reply lines, or null when the prompt asks for no line form or sends no calendar. */
    fun reply(prompt: String): String? {
        val lines = prompt.lines().map { it.trim() }
        val marker = lines.indexOfFirst { it.contains("in exactly this form", ignoreCase = true) }
        if (marker < 0) return null
        val template = lines.drop(marker + 1).firstOrNull { '<' in it && '>' in it } ?: return null
        val month = MONTH.find(prompt)?.let {
            YearMonth.of(it.groupValues[2].toInt(), java.time.Month.valueOf(it.groupValues[1].uppercase(Locale.ROOT)))
        } ?: return null
        // The calendar is the text after the last heading line ("PLAN TEXT:").
        val head = lines.indexOfLast { it.length > 1 && it.endsWith(":") && it.dropLast(1).all { c -> c.isUpperCase() || c == ' ' } }
        val entries = entries(lines.drop(head + 1), month.lengthOfMonth())
        if (entries.isEmpty()) return null
        val rules = typeRules(lines)
        return entries.joinToString("\n") { (day, text) ->
            Regex("<([^>]*)>").replace(template) { m ->
                val what = m.groupValues[1]
                when {
                    what.contains("yyyy") -> month.atDay(day).format(DateTimeFormatter.ofPattern(what.trim()))
                    what.contains("type", ignoreCase = true) && rules.isNotEmpty() -> typeOf(text, rules)
                    else -> text
                }
            }
        }
    }

    /** (day, activity) pairs: each text line after a day number, in the month's rising run. */
    private fun entries(lines: List<String>, days: Int): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        var day = 0
        var inRun = false
        for (line in lines) {
            if (line.isEmpty() || line.lowercase(Locale.ROOT) in WEEKDAYS) continue
            val d = DAY.matchEntire(line)?.groupValues?.get(1)?.toInt()
            if (d != null) {
                // A number that does not go on from the last one belongs to another month.
                inRun = d in (day + 1)..days
                if (inRun) day = d
                continue
            }
            if (inRun) out += day to line
        }
        return out
    }

    /**
     * The prompt's rules "- contains "A" or "B" -> word" (a rule may run on over several lines), in
     * order; a rule with no quoted word matches its last word, "anything else" matches all.
     */
    private fun typeRules(lines: List<String>): List<Pair<List<String>, String>> {
        val items = ArrayList<String>()
        var open = false
        for (line in lines) {
            when {
                line.startsWith("- ") -> { items += line.removePrefix("- "); open = true }
                line.isEmpty() -> open = false
                open -> items[items.size - 1] += " $line"
            }
        }
        return items.filter { "->" in it }.map { rule ->
            val cond = rule.substringBefore("->")
            val words = Regex("\"([^\"]+)\"").findAll(cond).map { it.groupValues[1] }.toList()
            val match = when {
                words.isNotEmpty() -> words
                cond.contains("anything else", ignoreCase = true) -> emptyList()
                else -> listOf(cond.trim().substringAfterLast(' '))
            }
            match to rule.substringAfter("->").trim().substringBefore(' ')
        }
    }

    private fun typeOf(text: String, rules: List<Pair<List<String>, String>>): String =
        rules.firstOrNull { (words, _) -> words.isEmpty() || words.any { text.contains(it, ignoreCase = true) } }?.second
            ?: rules.last().second
}
