/*
 * Checks a HouseDoc against the fixed capacities of its HouseFormat and returns one plain-English
 * warning per overflow or doubtful date. issues picks its checks by format id, reading rows,
 * rows2, slides, the attachments field or, for HOUSEKEEPING, per-area photo counts from
 * HousekeepingDeck.areas. A format id with no branch gets an empty list, and nothing in the
 * document is changed, so the caller decides what to do with the warnings.
 */
package com.ralterel.app

object HouseValidate {

    /**
     * Plain-English warnings for anything this record won't fit into its
     * format (e.g. too many register rows for the sheet, a date that will
     * be written as text). Empty = nothing to flag.
     */
    fun issues(format: HouseFormat, doc: HouseDoc, todayIso: String): List<String> {
        val out = mutableListOf<String>()
        when (format.id) {
            "DAR" -> {
                // The third column of each register row is taken as the date; a row shorter than
                // that is checked as an empty string, and entries are numbered from 1 in the
                // message.
                doc.rows.forEachIndexed { i, row ->
                    val d = row.getOrElse(2) { "" }
                    HouseDates.darDateIssue(d, todayIso)?.let { why ->
                        out += "Entry ${i + 1}: date '$d' — $why. It will be written as text, not a date."
                    }
                }
                // Exactly 48 entries pass; 49 gives one warning for the whole register, not one
                // per extra entry.
                if (doc.rows.size > 48) {
                    out += "This register has ${doc.rows.size} entries; the format holds 48 — the rest will be left out."
                }
            }

            "DRILL" -> {
                if (doc.rows.size > 8) out += "The drill sequence has ${doc.rows.size} events; the format holds 8 — the rest will be left out."
            }

            "FRM0005" -> {
                if (doc.rows.size > 9) out += "This report has ${doc.rows.size} observation rows; the format holds 9 — the rest will be left out."
            }

            "FRM0011" -> {
                if (doc.rows.size > 3) out += "This investigation has ${doc.rows.size} preventive measures; the format holds 3 — the rest will be left out."
                if (doc.rows2.size > 3) out += "This investigation has ${doc.rows2.size} action-plan rows; the format holds 3 — the rest will be left out."
                // Attachments are counted by splitting on newlines, semicolons and commas and
                // dropping blank pieces, so "a.pdf; b.pdf, , c.pdf" counts 3 and a missing field
                // counts 0.
                val attLines = doc.fields["attachments"].orEmpty().split('\n', ';', ',').map { it.trim() }.filter { it.isNotEmpty() }.size
                if (attLines > 4) out += "This investigation lists $attLines attachments; the format holds 4 — the rest will be left out."
            }

            "CAMPAIGN" -> {
                if (doc.slides.size > 7) out += "This campaign has ${doc.slides.size} content slides; the format holds 7 — the rest will be left out."
            }

            "HOUSEKEEPING" -> {
                val areas = HousekeepingDeck.areas(doc)
                if (areas.size > 28) out += "This deck lists ${areas.size} areas; the format holds 28 — the rest will be left out."

                val routeAreas = areas.filter { it.route > 0 }
                if (routeAreas.size > 22) out += "${routeAreas.size} areas have route obstruction photos; the format holds 22 route sections — the rest will be left out."

                val hkAreas = areas.filter { it.hk > 0 }
                if (hkAreas.size > 25) out += "${hkAreas.size} areas have housekeeping photos; the format holds 25 housekeeping sections — the rest will be left out."

                // Capacities are matched by position among the areas that have route photos, not
                // by position in the full area list; areas past the end of ROUTE_CAPACITIES get no
                // per-area check.
                routeAreas.forEachIndexed { i, a ->
                    val cap = HousekeepingDeck.ROUTE_CAPACITIES.getOrNull(i) ?: return@forEachIndexed
                    if (a.route > cap) out += "Area '${a.name}': ${a.route} route obstruction photos listed; its section in the format holds $cap — the rest will be left out."
                }

                hkAreas.forEachIndexed { i, a ->
                    val cap = HousekeepingDeck.HK_CAPACITIES.getOrNull(i) ?: return@forEachIndexed
                    if (a.hk > cap) out += "Area '${a.name}': ${a.hk} housekeeping photos listed; its section in the format holds $cap — the rest will be left out."
                }
            }
        }
        return out
    }
}
