/*
 * Holds a fixed, in-memory reference list of document entries and offers a substring search and a
 * plain-text renderer over it. Each entry is a title, a category, a provenance string and ordered
 * sections of bullet lines. The entries are built once, when the object is first used, through the
 * private section helper that pairs a heading with its items. search narrows ENTRIES by a trimmed,
 * lowercased query, and body turns one entry into text. Nothing changes after initialization, so
 * calls can come in any order. Entry categories are plain strings that are never checked against
 * CATEGORIES.
 */
package com.ralterel.app

/**
 * Professional document library — a curated, in-app reference set of common
 * HSE document *types* (risk assessment, JSA, method statement, plans,
 * training slides, presentation).
 *
 * These are concise reference frameworks, built into the app and searchable.
 * Each entry carries provenance so it is clear where it comes from.
 */
object DocLibrary {

    /**
     * Provenance labels are stored in each Entry's provenance field and printed by body after the
     * category. As const vals they are compile-time constants, so other code can use them in when
     * branches or equality checks against an entry's provenance.
     */
    const val PROV_OWNER = "Owner's standard — Safety Observer library"
    /**
     * This is the second of the two provenance labels. Every entry in ENTRIES uses one of these
     * two constants.
     */
    const val PROV_PUBLIC = "Built from public professional guidance"

    /** The six document categories the library covers. */
    val CATEGORIES = listOf(
        "Risk Assessment", "JSA", "Plans", "Method Statement", "Training Slides", "Presentations"
    )

    /** A library entry: titled sections, each with its bullet lines. */
    data class Entry(
        val id: String,
        val title: String,
        val category: String,
        val provenance: String,
        val sections: List<Pair<String, List<String>>>
    )

    // ── Built-in reference library ───────────────────────────────────────────
    // Concise, professional reference frameworks.
    val ENTRIES: List<Entry> = listOf(

        // ── Risk Assessment ────────────────────────────────────────────────
        Entry(
            "ra-wah", "Risk Assessment — Work at Height", "Risk Assessment", PROV_OWNER,
            listOf(
                section("Scope", "Work on roofs, platforms and ladders above 1.8 m."),
                section(
                    "Main hazards",
                    "Fall of person", "Falling objects", "Fragile surfaces",
                    "Weather (wind above 32 km/h stops the work)"
                ),
                section(
                    "Key controls",
                    "Permit to work", "Full-body harness with double lanyard, inspected",
                    "Edge protection / guardrails", "Trained, medically fit crew",
                    "Rescue plan in place before work starts"
                )
            )
        ),
        Entry(
            "ra-exc", "Risk Assessment — Excavation", "Risk Assessment", PROV_OWNER,
            listOf(
                section("Scope", "Mechanical and hand excavation of trenches and pits."),
                section(
                    "Main hazards",
                    "Collapse of sides", "Underground services", "Falls into the excavation",
                    "Plant / people interface"
                ),
                section(
                    "Key controls",
                    "Shoring, benching or battering beyond 1.2 m depth",
                    "Service drawings + cable scan before digging",
                    "Barricades and safe access ladders",
                    "Daily inspection by a competent person"
                )
            )
        ),

        // ── JSA — Job Safety Analysis (step-by-step) ────────────────────────
        Entry(
            "jsa-lift", "JSA — Crane Lifting Operation", "JSA", PROV_PUBLIC,
            listOf(
                section(
                    "Step 1 — Plan the lift",
                    "Confirm load weight, radius and the crane's load chart",
                    "Appointed person approves the lift plan"
                ),
                section(
                    "Step 2 — Set up",
                    "Outriggers fully extended on mats",
                    "Barricade the swing radius and drop zone"
                ),
                section(
                    "Step 3 — Lift",
                    "Certified rigger gives signals only",
                    "Tag lines control the load",
                    "Stop at wind above 32 km/h"
                )
            )
        ),
        Entry(
            "jsa-scaffold", "JSA — Scaffold Erection & Dismantling", "JSA", PROV_PUBLIC,
            listOf(
                section(
                    "Step 1 — Prepare",
                    "Competent scaffolders only",
                    "Inspect every tube, board and fitting before use"
                ),
                section(
                    "Step 2 — Erect",
                    "Base plates and sole boards on firm ground",
                    "Tie the scaffold to the structure as it rises",
                    "Harness above 1.8 m"
                ),
                section(
                    "Step 3 — Hand over",
                    "Scaffold tag fitted (green = safe to use)",
                    "Weekly inspection and after any alteration or storm"
                )
            )
        ),

        // ── Plans ──────────────────────────────────────────────────────────
        Entry(
            "plan-hse", "Project HSE Plan — Outline", "Plans", PROV_OWNER,
            listOf(
                section("1. Policy & commitment", "Signed HSE policy statement", "Roles and responsibilities"),
                section("2. Risk management", "Project risk register", "Permit-to-work system"),
                section("3. Emergency response", "Emergency plan, contacts and drill schedule", "Incident reporting and investigation"),
                section("4. Monitoring", "Inspections, audits, KPIs (LTIFR / TRIR)", "Management review")
            )
        ),

        // ── Method Statement ───────────────────────────────────────────────
        Entry(
            "ms-steel", "Method Statement — Structural Steel Erection", "Method Statement", PROV_PUBLIC,
            listOf(
                section(
                    "Sequence",
                    "Deliver and inspect members", "Set columns, plumb and bolt",
                    "Install beams tier by tier", "Torque and grout"
                ),
                section("Plant & manpower", "Mobile crane per lift plan", "Certified erectors, rigger, banksman"),
                section("Safety", "Exclusion zone under loads", "Harness and lifelines on steel", "No work above 32 km/h wind")
            )
        ),

        // ── Training Slides ────────────────────────────────────────────────
        Entry(
            "tbt-wah", "Training Slides — Work at Height Awareness", "Training Slides", PROV_PUBLIC,
            listOf(
                section("Slide 1 — Why falls kill", "Falls from height are the top killer in construction"),
                section("Slide 2 — The rules", "Guardrails first", "Harness: fit, inspect, anchor above shoulder height"),
                section("Slide 3 — Ladders", "3 points of contact", "Angle 1 in 4", "Never the top two rungs"),
                section("Slide 4 — Rescue", "A fallen worker must be rescued within minutes — know the plan")
            )
        ),

        // ── Presentations ──────────────────────────────────────────────────
        Entry(
            "pres-hk", "Presentation — Housekeeping Campaign", "Presentations", PROV_PUBLIC,
            listOf(
                section(
                    "Slide 1 — A tidy site is a safe site",
                    "Most slips, trips and falls come from poor housekeeping"
                ),
                section(
                    "Slide 2 — The 5 rules",
                    "Clear walkways", "Stack materials stable", "Waste in skips, daily",
                    "Cables off the floor", "Clean as you go"
                ),
                section(
                    "Slide 3 — Everyone's job",
                    "Housekeeping is not one man's task — it is every trade, every day"
                )
            )
        )
    )

    /** Search by title or category (case-insensitive). Blank query returns all. */
    fun search(query: String): List<Entry> {
        // Trimming first means a query of only spaces becomes empty and returns the whole list.
        // Lowercasing here and on each field below makes the match ignore case. Kotlin's
        // lowercase() uses the invariant locale, so results do not depend on the device language.
        val q = query.trim().lowercase()
        // A blank query returns the ENTRIES list itself, not a new list. Any other query builds a
        // new filtered list that keeps the order of ENTRIES. For example, "jsa" matches the
        // crane-lifting and scaffold entries through both their titles and their category, and
        // returns those two in that order.
        return if (q.isEmpty()) ENTRIES else ENTRIES.filter {
            // Matching is a plain substring test on the title and category only; section headings
            // and bullets are not searched. So "harness" returns an empty list even though several
            // bullets mention it, while "height" finds the work-at-height risk assessment and the
            // training slides by title.
            it.title.lowercase().contains(q) || it.category.lowercase().contains(q)
        }
    }

    /** The entry as plain text. */
    fun body(e: Entry): String = buildString {
        // The first line is the title. The second joins the category and provenance with a middle
        // dot, for example "Risk Assessment · Owner's standard — Safety Observer library".
        append(e.title).append('\n')
        append(e.category).append(" · ").append(e.provenance).append('\n')
        // The Pair is destructured into the heading and its item list. The leading newline puts a
        // blank line before each section heading, so sections stay visually apart in the order
        // they were declared.
        e.sections.forEach { (h, items) ->
            append('\n').append(h).append('\n')
            // Each bullet gets a "• " prefix and its own trailing newline, so the text always ends
            // with a newline. A section with no items prints only its heading, and an entry with
            // no sections renders as just the two header lines.
            items.forEach { append("• ").append(it).append('\n') }
        }
    }

    /**
     * The vararg items arrive as an array and are turned into a List, so Entry.sections holds
     * lists rather than arrays. The result is the Pair that Entry expects. For example,
     * section("Scope", "x") gives "Scope" to listOf("x").
     */
    private fun section(heading: String, vararg items: String) = heading to items.toList()
}
