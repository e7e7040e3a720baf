package com.ralterel.app

/**
 * Decides which safety **Element** an observation belongs in, using **whole-word /
 * prefix matching** plus **longest-match-first** to avoid false positives:
 *
 *   • text is lower-cased, whitespace is collapsed, and it is tokenised into whole words;
 *   • single-word keywords must **start** one of those words (short ones must equal it) —
 *     `ladder` matches `ladder`/`ladders`/`ladderman` but NOT `stairway`;
 *     multi-word keywords (e.g. "safety data sheet") match as a contiguous phrase;
 *   • **longest match first**: candidates are tried longest-first and an occurrence
 *     claims its characters, so a shorter keyword can't also fire on text a longer
 *     one already used ("hazardous chemical" suppresses a lone "chemical");
 *   • elements are scored by how many non-overlapping matches they got.
 *
 * Returns null for blank / unclassifiable text or a genuine tie (caller keeps the stored element).
 */
object ElementFromText {

    // (element, keyword) identifying phrases.
    private val KEYWORDS: List<Keyword> = listOf(
        // --- Aerial Lifts / Elevating Work Platforms / Suspended Work Basket ---
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "aerial lift"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "elevating work platform"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "mewp"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "boom lift"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "scissor lift"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "suspended basket"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "work basket"),
        Keyword("Aerial Lifts/Elevating Work Platforms/Suspended Work Basket", "cherry picker"),

        // --- Barricades/Signage ---
        Keyword("Barricades/Signage", "barricade"),
        Keyword("Barricades/Signage", "signage"),
        Keyword("Barricades/Signage", "barrier tape"),
        Keyword("Barricades/Signage", "warning sign"),

        // --- Confined Space Entry ---
        Keyword("Confined Space Entry", "confined space"),
        Keyword("Confined Space Entry", "manhole"),
        Keyword("Confined Space Entry", "tank entry"),
        Keyword("Confined Space Entry", "vessel entry"),

        // --- Crane Safety ---
        Keyword("Crane Safety", "crane"),
        Keyword("Crane Safety", "tower crane"),
        Keyword("Crane Safety", "mobile crane"),

        // --- Earthwork, Concrete, Rebar and Masonry ---
        Keyword("Earthwork, Concrete, Rebar and Masonry", "rebar"),
        Keyword("Earthwork, Concrete, Rebar and Masonry", "masonry"),
        Keyword("Earthwork, Concrete, Rebar and Masonry", "formwork"),
        Keyword("Earthwork, Concrete, Rebar and Masonry", "concrete pour"),
        Keyword("Earthwork, Concrete, Rebar and Masonry", "pouring concrete"),
        Keyword("Earthwork, Concrete, Rebar and Masonry", "earthwork"),

        // --- Electrical Safety ---
        Keyword("Electrical Safety", "electrical"),
        Keyword("Electrical Safety", "electrocution"),
        Keyword("Electrical Safety", "live wire"),
        Keyword("Electrical Safety", "exposed wire"),
        Keyword("Electrical Safety", "electric cable"),

        // --- Emergency Preparedness ---
        Keyword("Emergency Preparedness", "emergency exit"),
        Keyword("Emergency Preparedness", "evacuation"),
        Keyword("Emergency Preparedness", "muster point"),
        Keyword("Emergency Preparedness", "emergency drill"),

        // --- Falling Object Protection ---
        Keyword("Falling Object Protection", "falling object"),
        Keyword("Falling Object Protection", "toe board"),
        Keyword("Falling Object Protection", "toeboard"),
        Keyword("Falling Object Protection", "overhead protection"),
        Keyword("Falling Object Protection", "debris net"),

        // --- Excavation, Trenching and Shoring ---
        Keyword("Excavation, Trenching and Shoring", "excavation"),
        Keyword("Excavation, Trenching and Shoring", "trench"),
        Keyword("Excavation, Trenching and Shoring", "shoring"),

        // --- Fall Protection ---
        Keyword("Fall Protection", "harness"),
        Keyword("Fall Protection", "lanyard"),
        Keyword("Fall Protection", "guardrail"),
        Keyword("Fall Protection", "guard rail"),
        Keyword("Fall Protection", "fall protection"),
        Keyword("Fall Protection", "working at height"),
        Keyword("Fall Protection", "edge protection"),

        // --- Fire Prevention and Protection ---
        Keyword("Fire Prevention and Protection", "fire extinguisher"),
        Keyword("Fire Prevention and Protection", "flammable"),
        Keyword("Fire Prevention and Protection", "fire alarm"),
        Keyword("Fire Prevention and Protection", "fire point"),
        Keyword("Fire Prevention and Protection", "fire prevention"),

        // --- Hand and Portable Power Tools ---
        Keyword("Hand and Portable Power Tools", "power tool"),
        Keyword("Hand and Portable Power Tools", "grinder"),
        Keyword("Hand and Portable Power Tools", "hand tool"),
        Keyword("Hand and Portable Power Tools", "angle grinder"),

        // --- Hazard Communication/Hazardous Chemicals Management ---
        Keyword("Hazard Communication/Hazardous Chemicals Management", "chemical"),
        Keyword("Hazard Communication/Hazardous Chemicals Management", "hazardous chemical"),
        Keyword("Hazard Communication/Hazardous Chemicals Management", "safety data sheet"),
        Keyword("Hazard Communication/Hazardous Chemicals Management", "chemical spill"),

        // --- Hazardous Energy Control ---
        Keyword("Hazardous Energy Control", "lockout"),
        Keyword("Hazardous Energy Control", "tagout"),
        Keyword("Hazardous Energy Control", "lock out"),
        Keyword("Hazardous Energy Control", "tag out"),
        Keyword("Hazardous Energy Control", "lototo"),

        // --- Heavy Equipment & Vehicle Safe Operations / Certifications ---
        Keyword("Heavy Equipment & Vehicle Safe Operations/Certifications", "excavator"),
        Keyword("Heavy Equipment & Vehicle Safe Operations/Certifications", "bulldozer"),
        Keyword("Heavy Equipment & Vehicle Safe Operations/Certifications", "forklift"),
        Keyword("Heavy Equipment & Vehicle Safe Operations/Certifications", "heavy equipment"),
        Keyword("Heavy Equipment & Vehicle Safe Operations/Certifications", "dump truck"),

        // --- Hot Work (Welding, Cutting, Burning) / Compressed Gas Cylinders ---
        Keyword("Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders", "hot work"),
        Keyword("Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders", "welding"),
        Keyword("Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders", "weld"),
        Keyword("Hot Work (Welding, Cutting, Burning)/Compressed Gas Cylinders", "gas cylinder"),

        // --- Housekeeping ---
        Keyword("Housekeeping", "housekeeping"),
        Keyword("Housekeeping", "walkway"),
        Keyword("Housekeeping", "debris"),
        Keyword("Housekeeping", "clutter"),
        Keyword("Housekeeping", "rubbish"),
        Keyword("Housekeeping", "untidy"),

        // --- Human-Machine Interface Safety ---
        Keyword("Human-Machine Interface Safety", "human-machine"),
        Keyword("Human-Machine Interface Safety", "machine interface"),

        // --- Manual/Material Handling ---
        Keyword("Manual/Material Handling", "manual handling"),
        Keyword("Manual/Material Handling", "manual lifting"),
        Keyword("Manual/Material Handling", "carrying"),
        Keyword("Manual/Material Handling", "lifting by hand"),
        Keyword("Manual/Material Handling", "heavy load"),

        // --- Material Loading/Unloading ---
        Keyword("Material Loading/Unloading", "loading"),
        Keyword("Material Loading/Unloading", "unloading"),

        // --- Personal Protective Equipment ---
        Keyword("Personal Protective Equipment", "ppe"),
        Keyword("Personal Protective Equipment", "helmet"),
        Keyword("Personal Protective Equipment", "safety shoes"),
        Keyword("Personal Protective Equipment", "safety glasses"),
        Keyword("Personal Protective Equipment", "hi-vis"),
        Keyword("Personal Protective Equipment", "high visibility"),
        Keyword("Personal Protective Equipment", "protective equipment"),
        Keyword("Personal Protective Equipment", "gloves"),

        // --- Pre-Task Planning (JSA/STA) ---
        Keyword("Pre-Task Planning (JSA/STA)", "job safety analysis"),
        Keyword("Pre-Task Planning (JSA/STA)", "pre-task"),
        Keyword("Pre-Task Planning (JSA/STA)", "toolbox talk"),
        Keyword("Pre-Task Planning (JSA/STA)", "jsa"),
        Keyword("Pre-Task Planning (JSA/STA)", "sta"),

        // --- Rigging Safety ---
        Keyword("Rigging Safety", "rigging"),
        Keyword("Rigging Safety", "rigger"),
        Keyword("Rigging Safety", "sling"),
        Keyword("Rigging Safety", "shackle"),
        Keyword("Rigging Safety", "lifting gear"),

        // --- Scaffolds ---
        Keyword("Scaffolds", "scaffold"),
        Keyword("Scaffolds", "plank"),
        Keyword("Scaffolds", "decked"),
        Keyword("Scaffolds", "decking"),
        Keyword("Scaffolds", "scaffold platform"),
        Keyword("Scaffolds", "scaffold tower"),

        // --- Portable Ladders ---
        Keyword("Portable Ladders", "ladder"),
        Keyword("Portable Ladders", "step ladder"),
        Keyword("Portable Ladders", "extension ladder"),

        // --- Shop Equipment/Machine Guarding ---
        Keyword("Shop Equipment/Machine Guarding", "machine guard"),
        Keyword("Shop Equipment/Machine Guarding", "unguarded machine"),
        Keyword("Shop Equipment/Machine Guarding", "shop equipment"),

        // --- Steel Erection ---
        Keyword("Steel Erection", "steel erection"),
        Keyword("Steel Erection", "structural steel"),

        // --- Tool & Equipment Inspections (Color Code) ---
        Keyword("Tool & Equipment Inspections (Color Code)", "color code"),
        Keyword("Tool & Equipment Inspections (Color Code)", "colour code"),
        Keyword("Tool & Equipment Inspections (Color Code)", "inspection tag"),

        // --- Construction Site Traffic Management ---
        Keyword("Construction Site Traffic Management", "traffic management"),
        Keyword("Construction Site Traffic Management", "site traffic"),
        Keyword("Construction Site Traffic Management", "pedestrian route"),
        Keyword("Construction Site Traffic Management", "vehicle route"),

        // --- Marine Operations ---
        Keyword("Marine Operations", "marine"),
        Keyword("Marine Operations", "barge"),
        Keyword("Marine Operations", "offshore"),

        // --- Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque) ---
        Keyword("Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)", "welfare"),
        Keyword("Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)", "sanitary"),
        Keyword("Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)", "drinking water"),
        Keyword("Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)", "mosque"),
        Keyword("Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)", "eating area"),
        Keyword("Welfare Provisions (Sanitary Eating Areas/Drinking Water/Mosque)", "toilet"),
    )

    /** A match span in the observation text. */
    data class Hit(val start: Int, val end: Int, val element: String)

    // One keyword entry the classifier can match.
    private data class Keyword(val element: String, val text: String)

    /**
     * Returns the element whose keywords match most often, or null for blank text, no match, or a
     * tie at the same first position. Hit positions index the normalised copy, never the caller's
     * text.
     */
    fun classify(text: String): String? {
        if (text.isBlank()) return null
        // Collapsing whitespace lets a phrase keyword written with single spaces match across line
        // breaks, tabs or repeated spaces, e.g. "tower\n  crane" becomes "tower crane".
        val lower = text.lowercase().replace(Regex("\\s+"), " ")
        // Word index of the text: (start, endExclusive, word).
        val words = ArrayList<Triple<Int, Int, String>>()
        // Words are runs of letters and digits, so hyphens and apostrophes split them: "hi-vis"
        // yields "hi" and "vis", which is why such keywords take the phrase path.
        var i = 0
        while (i < lower.length) {
            if (lower[i].isLetterOrDigit()) {
                val s = i
                while (i < lower.length && lower[i].isLetterOrDigit()) i++
                words.add(Triple(s, i, lower.substring(s, i)))
            } else i++
        }
        val hits = ArrayList<Hit>()
        for (k in KEYWORDS) {
            // Any space or hyphen sends the keyword to a plain substring search, which is not tied
            // to word boundaries.
            if (k.text.any { !it.isLetterOrDigit() }) {   // multi-word or hyphenated → contiguous phrase
                var from = 0
                while (true) {
                    val idx = lower.indexOf(k.text, from)
                    if (idx < 0) break
                    hits.add(Hit(idx, idx + k.text.length, k.element))
                    // Resuming after the whole occurrence keeps repeats of one phrase from
                    // overlapping each other.
                    from = idx + k.text.length
                }
            } else {               // single word → must START a word (prefix-of-word)
                // A single-word hit spans the whole matched word, not just the keyword, so in
                // "ladderman" the hit is 9 characters long and competes by that length.
                for ((s, e, w) in words) {
                    // Short keywords (≤3 chars) must match a WHOLE word; longer
                    // keywords also match as a word prefix so inflections like
                    // "ladders"/"grinder(s)" match.
                    val match = if (k.text.length <= 3) w == k.text
                                else w == k.text || w.startsWith(k.text)
                    // One word can produce several hits, e.g. "welding" matches both "weld" and
                    // "welding" with the same span; only one survives the claiming pass below.
                    if (match) hits.add(Hit(s, e, k.element))
                }
            }
        }
        // Nothing matched, so there is nothing to score.
        if (hits.isEmpty()) return null
        // Longest match first; earliest-first as tie-break; an occurrence claims chars.
        val ordered = hits.sortedWith(compareByDescending<Hit> { it.end - it.start }.thenBy { it.start })
        // One flag per character of the normalised text; a hit counts only if none of its
        // characters is already claimed.
        val taken = BooleanArray(lower.length)
        val elementKeywords = HashMap<String, Int>()    // element -> # non-overlapping matches
        val firstHit = HashMap<String, Int>()           // element -> position (tie-break)
        for (h in ordered) {
            var free = true
            // Any overlap rejects the whole hit; partial matches are never counted.
            for (p in h.start until h.end) if (taken[p]) { free = false; break }
            if (!free) continue
            for (p in h.start until h.end) taken[p] = true
            elementKeywords[h.element] = (elementKeywords[h.element] ?: 0) + 1
            // Hits arrive longest-first, not in text order, so the earliest start must be kept
            // explicitly.
            if (h.element !in firstHit || h.start < firstHit[h.element]!!) firstHit[h.element] = h.start
        }
        if (elementKeywords.isEmpty()) return null
        // Element with the most matches wins; tie → earlier in the text.
        val maxKeywords = elementKeywords.values.max()
        val tier = elementKeywords.filterValues { it == maxKeywords }.keys
        // A single top scorer wins without looking at positions.
        if (tier.size == 1) return tier.single()
        // Among equal scorers, the one whose first hit starts earliest is chosen.
        val top = tier.minByOrNull { firstHit[it] ?: Int.MAX_VALUE } ?: return null
        // Any other tied element with the same first position makes the result null rather than an
        // arbitrary pick.
        val tied = tier.filter { firstHit[it] == firstHit[top] }
        return if (tied.size == 1) top else null   // genuine tie → don't auto-move
    }

    /** What element to show: the stored one, unless it's blank or the placeholder `Vocab.ELEMENTS[0]`
     *  AND the observation text identifies one — then the text-derived element (else unchanged). */
    fun resolveElement(storedElement: String, text: String): String {
        // A real stored element always wins; only a blank value or the placeholder at
        // Vocab.ELEMENTS[0] may be replaced from the text.
        if (storedElement != Vocab.ELEMENTS[0] && storedElement.isNotBlank()) return storedElement
        // Blank text cannot classify, so the stored value, placeholder or blank, is returned
        // unchanged.
        if (text.isBlank()) return storedElement
        val fromText = classify(text)
        // An unclassifiable text or a tie keeps the stored value instead of clearing it.
        return fromText ?: storedElement
    }

    /** Reclassify an observation item when its element is blank and the text identifies one. */
    fun resolveObservation(o: Observation): Observation {
        // Text-derived elements are only applied when the stored element is blank or the
        // placeholder; otherwise this returns the stored value.
        val resolved = resolveElement(o.element, o.observationText)
        // The observation is copied only when the element actually changes, and the copy differs
        // only in its element.
        return if (resolved == o.element) o else o.copy(element = resolved)
    }
}
