/*
 * Holds the app's calculators and unit conversions as data. Each CalcDef in ALL bundles its
 * display text, its input fields and a compute lambda that turns the entered values into a
 * CalcOutcome. CONVERSIONS pairs a forward and a reverse Calcs function for each unit pair. The
 * compute bodies do little arithmetic of their own: they read inputs with null fallbacks, clamp or
 * pick messages, delegate the maths to Calcs, LiftMath or SlingBands, and format with Calcs.fmt or
 * fmt2. fmt2 pins Locale.US, so two-decimal results always use a dot separator whatever the device
 * locale. The field instances at the top are shared, so editing one changes every calculator that
 * lists it.
 */
package com.ralterel.app

import java.util.Locale

/**
 * Catalog of every calculator and unit conversion, expressed as data: titles and formula notes for
 * display, input fields, logic bodies and help text.
 */
object CalcDefs {

    /** Standard toggle shared by every per-base rate. */
    private val baseField = CalcField(
        key = "base", label = "Rate base", kind = FieldKind.BASE_TOGGLE, default = 200_000.0
    )
    /**
     * The same instance is listed by all six injury-rate definitions (LTIFR, TRIR, DART, lost time
     * case, severity, incident). Each of them reads it as n["hours"], so renaming the key means
     * updating every one of those compute bodies.
     */
    private val hoursField = CalcField("hours", "Manhours worked", required = true, fromLog = true)

    // ----- helpers for breakdown-building logic bodies -----
    internal fun fmt2(v: Double) = "%.2f".format(Locale.US, v)

    /**
     * Each compute lambda gets two maps. n holds numeric inputs by field key, and s holds selected
     * option indexes for SELECT fields. A missing entry is replaced through the elvis operator,
     * usually with 0.0 and with 200,000 for the base toggle, so blank input never raises a null
     * error. SELECT indexes are mapped back through a parallel list inside the body, so the option
     * list and that list must keep the same order. For example, soil index 2, also the fallback,
     * maps to "C". DART and lost time case pass a fixed 200,000 base, which is why they do not
     * list baseField.
     */
    val ALL: List<CalcDef> = listOf(
        // ---------------- Injury rates ----------------
        CalcDef(
            id = "ltifr", title = "LTIFR",
            subtitle = "Lost Time Injury Frequency Rate · per 1,000,000 h",
            formula = "LTIFR = LTI count × 1,000,000 ÷ manhours worked",
            help = "International / IOGP convention (per million hours), standard across Gulf " +
                "client reporting. LTI = an injury causing absence of at least one full " +
                "shift/day beyond the day of the incident; fatalities and permanent " +
                "disabilities are included.",
            fields = listOf(
                CalcField("ltis", "Lost Time Injuries (count)", required = true), hoursField
            ),
            compute = { n, _ ->
                val r = Calcs.ltifr(n["ltis"] ?: 0.0, n["hours"] ?: 0.0)
                CalcOutcome("LTIFR = ${fmt2(r)}", "Per 1,000,000 manhours worked.")
            }
        ),
        CalcDef(
            id = "trir", title = "TRIR / TCIR",
            subtitle = "Total recordable rate · 200,000 or 1,000,000 base",
            formula = "TRIR = recordable cases × base ÷ manhours worked",
            help = "OSHA recordable cases: death, days away from work, restricted duty, medical " +
                "treatment beyond first aid, loss of consciousness, or a diagnosed significant " +
                "injury/illness. Base 200,000 = OSHA/US style; 1,000,000 = international style. " +
                "The base is always stated with the rate.",
            fields = listOf(
                CalcField("cases", "Recordable cases (count)", required = true), hoursField, baseField
            ),
            compute = { n, _ ->
                val base = n["base"] ?: 200_000.0
                val r = Calcs.trir(n["cases"] ?: 0.0, n["hours"] ?: 0.0, base)
                CalcOutcome("TRIR = ${fmt2(r)}", "Per ${Calcs.fmt(base)} manhours worked.")
            }
        ),
        CalcDef(
            id = "dart", title = "DART Rate",
            subtitle = "Days away / restricted / transferred · per 200,000 h",
            formula = "DART = DART cases × 200,000 ÷ manhours worked",
            help = "OSHA DART: recordable cases involving days away from work, restricted duty " +
                "or a job transfer. Tighter than TRIR — it counts only the cases that cost " +
                "working capacity, which is why clients watch it separately.",
            fields = listOf(CalcField("cases", "DART cases (count)", required = true), hoursField),
            compute = { n, _ ->
                val r = Calcs.rate(n["cases"] ?: 0.0, n["hours"] ?: 0.0, 200_000.0)
                CalcOutcome("DART = ${fmt2(r)}", "Per 200,000 manhours worked.")
            }
        ),
        CalcDef(
            id = "ltcr", title = "Lost Time Case Rate",
            subtitle = "Lost-time cases · per 200,000 h",
            formula = "Lost Time Case Rate = LTI cases × 200,000 ÷ manhours worked",
            help = "Lost-time cases: injuries causing absence of at least one full shift/day " +
                "beyond the day of the incident. The 200,000-base companion to LTIFR (which " +
                "is per 1,000,000 h) — always state the base with the rate.",
            fields = listOf(CalcField("cases", "Lost Time Cases (count)", required = true), hoursField),
            compute = { n, _ ->
                val r = Calcs.rate(n["cases"] ?: 0.0, n["hours"] ?: 0.0, 200_000.0)
                CalcOutcome("Lost Time Case Rate = ${fmt2(r)}", "Per 200,000 manhours worked.")
            }
        ),
        CalcDef(
            id = "severity", title = "Severity Rate",
            subtitle = "Lost days per base hours",
            formula = "Severity Rate = lost workdays × base ÷ manhours worked",
            help = "Lost days = calendar days away from work charged to lost-time cases. Same " +
                "base rule as TRIR: 200,000 (OSHA) or 1,000,000 (international) — always state " +
                "the base.",
            fields = listOf(
                CalcField("days", "Lost workdays (count)", required = true), hoursField, baseField
            ),
            compute = { n, _ ->
                val base = n["base"] ?: 200_000.0
                val r = Calcs.severityRate(n["days"] ?: 0.0, n["hours"] ?: 0.0, base)
                CalcOutcome("Severity Rate = ${fmt2(r)}", "Per ${Calcs.fmt(base)} manhours worked.")
            }
        ),
        CalcDef(
            id = "incident", title = "Incident Rate",
            subtitle = "All incidents per base hours",
            formula = "Incident Rate = incidents × base ÷ manhours worked",
            help = "Counts every recorded incident (injury, damage, near-miss if your procedure " +
                "includes them) — define the population once and keep it consistent month to month.",
            fields = listOf(
                CalcField("incidents", "Incidents (count)", required = true), hoursField, baseField
            ),
            compute = { n, _ ->
                val base = n["base"] ?: 200_000.0
                val r = Calcs.incidentRate(n["incidents"] ?: 0.0, n["hours"] ?: 0.0, base)
                CalcOutcome("Incident Rate = ${fmt2(r)}", "Per ${Calcs.fmt(base)} manhours worked.")
            }
        ),

        // ---------------- Manhours ----------------
        CalcDef(
            id = "manhours", title = "Manhours Calculator",
            subtitle = "Manpower × hours × days",
            formula = "Manhours = manpower × hours per day × days",
            help = "The same arithmetic the app's manpower log uses: one daily entry of " +
                "headcount × shift hours, summed day by day.",
            fields = listOf(
                CalcField("manpower", "Manpower (people)"),
                CalcField("hoursPerDay", "Hours per day", default = 10.0),
                CalcField("days", "Days")
            ),
            compute = { n, _ ->
                val r = Calcs.manhoursCalc(n["manpower"] ?: 0.0, n["hoursPerDay"] ?: 0.0, n["days"] ?: 0.0)
                CalcOutcome("${Calcs.fmt(r)} manhours")
            }
        ),

        // ---------------- Risk ----------------
        CalcDef(
            id = "risk", title = "Risk Matrix 5×5",
            subtitle = "Likelihood × severity → band",
            formula = "Risk score = likelihood (1–5) × severity (1–5)\n" +
                "Bands: 1–4 Low · 5–9 Medium · 10–16 High · 17–25 Critical",
            help = "Standard 5×5 semi-quantitative matrix used in JSA / RAMS risk assessment. " +
                "High and Critical risks need controls and a named owner before work proceeds.",
            fields = listOf(
                CalcField("likelihood", "Likelihood (1 rare – 5 almost certain)", default = 1.0),
                CalcField("severity", "Severity (1 negligible – 5 catastrophic)", default = 1.0)
            ),
            showMatrix = true,
            compute = { n, _ ->
                val l = (n["likelihood"] ?: 1.0).toInt().coerceIn(1, 5)
                val s = (n["severity"] ?: 1.0).toInt().coerceIn(1, 5)
                val score = Calcs.riskScore(l, s)
                val band = Calcs.riskBand(score)
                val color = when (band) {
                    // Likelihood and severity are truncated and then clamped before scoring, so 0
                    // becomes 1 and 7.9 becomes 5. The same clamped pair goes back as highlight
                    // for the matrix. The when is used as a value and is exhaustive over RiskBand,
                    // so a new band will not compile until it gets a colour here. The LOW, MEDIUM
                    // and CRITICAL constants are reused for OK, CAUTION and DANGER in the sling
                    // calculator.
                    Calcs.RiskBand.LOW -> 0xFF2E8B57.toInt()
                    Calcs.RiskBand.MEDIUM -> 0xFF9C7200.toInt()
                    Calcs.RiskBand.HIGH -> 0xFFE8590C.toInt()
                    Calcs.RiskBand.CRITICAL -> 0xFFC1272D.toInt()
                }
                CalcOutcome(
                    result = "Score $score — ${Calcs.riskBandLabel(band)} risk",
                    detail = "Likelihood $l × severity $s.",
                    highlight = l to s, resultColor = color
                )
            }
        ),

        // ---------------- Fall Clearance ----------------
        CalcDef(
            id = "fall", title = "Fall Clearance",
            subtitle = "Required clearance below the anchor",
            formula = "Required clearance = lanyard length + deceleration distance + harness stretch + " +
                "worker height (D-ring to feet) + safety margin",
            help = "Standard fall-arrest clearance build-up (ANSI/ASSP Z359 guidance). If the available " +
                "clearance below the anchor is less than required, the worker can still strike the level " +
                "below — use a shorter lanyard or a self-retracting lifeline.",
            fields = listOf(
                CalcField("lanyard", "Lanyard length (m)", default = 1.8),
                CalcField("decel", "Deceleration distance (m)", default = 1.0),
                CalcField("stretch", "Harness stretch / D-ring shift (m)", default = 0.5),
                CalcField("worker", "Worker height, D-ring to feet (m)", default = 1.8),
                CalcField("margin", "Safety margin (m)", default = 1.0),
                CalcField("available", "Available clearance below anchor (m) — optional")
            ),
            compute = { n, _ ->
                val required = Calcs.fallClearance(
                    lanyard = n["lanyard"] ?: 0.0, deceleration = n["decel"] ?: 0.0,
                    harnessStretch = n["stretch"] ?: 0.0, workerHeight = n["worker"] ?: 0.0,
                    safetyMargin = n["margin"] ?: 0.0
                )
                val available = n["available"] ?: 0.0
                val note = when {
                    // A blank available field arrives as 0.0, so both available > 0.0 guards send
                    // it to the prompt branch instead of a pass/fail. The pass test itself is left
                    // to Calcs.fallOk. If fallClearance sums the defaults as the formula text
                    // states, 1.8 + 1.0 + 0.5 + 1.8 + 1.0 gives 6.1 m required. An available 7.0 m
                    // would then report 0.9 m to spare.
                    available > 0.0 && Calcs.fallOk(required, available) ->
                        "Available ${Calcs.fmt(available)} m ≥ required — OK, with ${Calcs.fmt(available - required)} m to spare."
                    // Reached only for a positive available value that Calcs.fallOk did not
                    // accept, so the warning never shows for an empty field.
                    available > 0.0 ->
                        "⚠ Available ${Calcs.fmt(available)} m is LESS than required — DO NOT use this set-up; shorten the lanyard, raise the anchor, or use an SRL."
                    else -> "Enter the available clearance to check pass/fail."
                }
                CalcOutcome("Required clearance = ${Calcs.fmt(required)} m", note)
            }
        ),

        // ---------------- Excavation ----------------
        CalcDef(
            id = "excavation", title = "Excavation Slope",
            subtitle = "OSHA soil types A / B / C",
            formula = "Top width = base width + 2 × depth × slope ratio\n" +
                "Ratios (horizontal : vertical): Type A ¾:1 · Type B 1:1 · Type C 1½:1",
            help = "OSHA 29 CFR 1926 Subpart P, Appendix B — maximum allowable slopes for " +
                "simple excavations ≤ 6 m deep. The competent person classifies the soil; " +
                "when in doubt, treat it as Type C.",
            fields = listOf(
                CalcField("soil", "Soil type", FieldKind.SELECT, 0.0, listOf("Type A — ¾:1", "Type B — 1:1", "Type C — 1½:1"), 2),
                CalcField("depth", "Trench depth (m)"),
                CalcField("baseWidth", "Required base width (m)")
            ),
            compute = { n, s ->
                val type = listOf("A", "B", "C")[s["soil"] ?: 2]
                val depth = n["depth"] ?: 0.0
                val base = n["baseWidth"] ?: 0.0
                val top = Calcs.excavationTopWidth(depth, base, type)
                val side = Calcs.slopeRatio(type) * depth
                CalcOutcome(
                    "Top width = ${Calcs.fmt(top)} m",
                    "Soil Type $type at ${Calcs.slopeRatio(type)}:1 — each side slopes back " +
                        "${Calcs.fmt(side)} m over ${Calcs.fmt(depth)} m depth."
                )
            }
        ),

        // ---------------- Heat stress ----------------
        CalcDef(
            id = "heat", title = "Heat Stress (WBGT)",
            subtitle = "Work / rest regimen + hydration",
            formula = "Work/rest % from the ACGIH screening table for acclimatised workers, by WBGT and workload",
            help = "ACGIH TLV screening criteria (WBGT, °C) with OSHA hydration guidance. Screening " +
                "guidance only — the site heat-stress programme, acclimatisation state and the " +
                "competent person govern. Unacclimatised workers need lower limits.",
            fields = listOf(
                CalcField("wbgt", "WBGT (°C)", required = true),
                CalcField("workload", "Workload", FieldKind.SELECT, 0.0, listOf("Light", "Moderate", "Heavy"), 1)
            ),
            compute = { n, s ->
                val workload = listOf("Light", "Moderate", "Heavy")[s["workload"] ?: 1]
                val g = Calcs.heatGuidance(n["wbgt"] ?: 0.0, workload)
                val headline = if (g.workPercent == 0) "STOP WORK — 0% work / 100% rest"
                else "${g.workPercent}% work / ${g.restPercent}% rest per hour"
                CalcOutcome(headline, "${g.water}\n${g.note}")
            }
        ),

        // ---------------- Noise ----------------
        CalcDef(
            id = "noise", title = "Noise Exposure (TWA)",
            subtitle = "Auto-detect: measure level + time — dose & TWA automatic",
            formula = "Allowable time T = 8 ÷ 2^((L − 90) ÷ 5) hours\n" +
                "Dose % = 100 × Σ (time at level ÷ T)\n" +
                "TWA = 90 + 16.61 × log10(dose ÷ 100)",
            help = "OSHA 29 CFR 1910.95 — 90 dBA criterion, 5 dB exchange rate, PEL = 100% dose " +
                "(TWA 90 dBA); hearing conservation programme required at 50% dose (TWA 85 dBA). " +
                "Measured segments use the phone microphone — indicative only, not a calibrated " +
                "sound-level meter; official surveys need a calibrated meter or dosimeter. The " +
                "manual rows below are a secondary option (e.g. transcribing a calibrated meter's " +
                "readings); leave unused segment rows blank.",
            fields = listOf(
                CalcField("lvl1", "Segment 1 — level (dBA)"), CalcField("hrs1", "Segment 1 — hours"),
                CalcField("lvl2", "Segment 2 — level (dBA)"), CalcField("hrs2", "Segment 2 — hours"),
                CalcField("lvl3", "Segment 3 — level (dBA)"), CalcField("hrs3", "Segment 3 — hours"),
                CalcField("lvl4", "Segment 4 — level (dBA)"), CalcField("hrs4", "Segment 4 — hours")
            ),
            compute = { n, _ ->
                var outOfRange = false
                val segments = buildList {
                    // Scans the four fixed key pairs lvl1/hrs1 to lvl4/hrs4. Adding a fifth
                    // segment row needs both the new fields and a wider range here.
                    for (i in 1..4) {
                        val level = n["lvl$i"] ?: 0.0
                        val hrs = n["hrs$i"] ?: 0.0
                        // A row counts only when both level and hours are positive. Half-filled or
                        // blank rows read as 0.0 and are dropped silently rather than flagged, so
                        // level 95 with hours left empty contributes nothing.
                        if (level > 0.0 && hrs > 0.0) {
                            // Levels above 140 dBA are treated as an entry slip.
                            if (level > 140.0) outOfRange = true
                            // A level above 140 is still added to the list. However, the flag is
                            // checked first after the loop, so such a segment never reaches
                            // noiseDose and the whole result becomes the check-the-level prompt.
                            add(level to hrs)
                        }
                    }
                }
                if (outOfRange)
                    CalcOutcome("Check the level — sound levels are normally between 0 and 140 dBA")
                else if (segments.isEmpty())
                    CalcOutcome("Enter at least one level + hours segment")
                else {
                    // Dose is computed from the surviving (level, hours) pairs in entry order. By
                    // the formula text, 95 dBA for 4 h gives an allowable time of 8 ÷ 2^1 = 4 h
                    // and a dose of 100%.
                    val dose = Calcs.noiseDose(segments)
                    // The TWA is derived from the dose alone, not from the individual segment
                    // levels.
                    val twa = Calcs.noiseTwa(dose)
                    val note = when {
                        // The first branch needs strictly more than 100, so a dose of exactly
                        // 100.0 falls through to the 50% note. A dose of exactly 50.0 is caught by
                        // the >= test and gets the hearing-conservation message.
                        dose > 100.0 -> "⚠ Dose exceeds 100% — over the OSHA PEL."
                        dose >= 50.0 -> "At or above 50% dose — hearing conservation programme applies."
                        else -> "Below the 50% action level."
                    }
                    // Writes one line per kept segment with that level's allowable time. trimEnd
                    // removes the final newline before the note is appended, so the detail always
                    // ends with the dose note.
                    val body = buildString {
                        segments.forEach { (level, _) ->
                            append("At ${Calcs.fmt(level)} dBA the allowable time is " +
                                "${Calcs.fmt(Calcs.noiseAllowable(level))} h.\n")
                        }
                    }
                    // Both dose and TWA go through Calcs.fmt rather than fmt2, so their rounding
                    // follows that helper.
                    CalcOutcome(
                        "Dose = ${Calcs.fmt(dose)}%  ·  TWA = ${Calcs.fmt(twa)} dBA",
                        body.trimEnd() + "\n" + note
                    )
                }
            }
        ),

        // ---------------- Boom geometry ----------------
        CalcDef(
            id = "boom", title = "Lifting Calculator — Boom Geometry",
            subtitle = "Boom length + angle → radius & tip height · or radius → angle",
            formula = "Radius = boom length × cos(boom angle)\n" +
                "Tip height = boom length × sin(boom angle)\n" +
                "Boom angle = arccos(radius ÷ boom length)",
            help = "True capacity (SWL) comes ONLY from the crane manufacturer's load chart for " +
                "the exact crane and setup. This tool does geometry and sling math — it cannot " +
                "give your crane's SWL. Geometry only: the radius is measured from the crane's " +
                "slew centre to the load's vertical line, and the tip height is above the boom " +
                "foot — allow for the boom foot's own height and the hook block / rigging below " +
                "the tip. Precautions: ${MeasureContent.LIFT_PRECAUTIONS.joinToString(" ")}",
            fields = listOf(
                CalcField("mode", "Mode", FieldKind.SELECT, 0.0,
                    listOf("Angle → radius & tip height", "Radius → boom angle"), 0),
                CalcField("boomLen", "Boom length (m)"),
                CalcField("angle", "Boom angle (°) — mode 1"),
                CalcField("radius", "Working radius (m) — mode 2")
            ),
            compute = { n, s ->
                val boomLen = n["boomLen"] ?: 0.0
                if (boomLen <= 0.0) CalcOutcome("Enter the boom length first")
                else if ((s["mode"] ?: 0) == 0) {
                    // Reached only after a positive boom length. Mode index 0, also used when no
                    // mode is selected, needs an angle strictly between 0° and 90°. A blank angle
                    // reads as 0.0 and is rejected by the check below.
                    val angle = n["angle"] ?: 0.0
                    if (angle <= 0.0 || angle >= 90.0)
                        CalcOutcome("Enter a boom angle between 0° and 90°")
                    else CalcOutcome(
                        "Radius = ${fmt2(LiftMath.radiusM(boomLen, angle))} m · " +
                            "Tip height = ${fmt2(LiftMath.tipHeightM(boomLen, angle))} m",
                        "Boom ${fmt2(boomLen)} m at ${fmt2(angle)}°. Check this radius against " +
                            "the load chart for the lift."
                    )
                } else {
                    // In the reverse mode, a null from LiftMath.angleDeg is shown to the user as a
                    // radius longer than the boom. A blank radius reads as 0.0 and is passed to
                    // angleDeg as it is.
                    val radius = n["radius"] ?: 0.0
                    val angle = LiftMath.angleDeg(boomLen, radius)
                    if (angle == null) CalcOutcome("The radius cannot exceed the boom length — check both values")
                    else CalcOutcome(
                        "Boom angle = ${fmt2(angle)}°",
                        "Boom ${fmt2(boomLen)} m reaching a ${fmt2(radius)} m radius. " +
                            "Check this radius against the load chart for the lift."
                    )
                }
            }
        ),

        // ---------------- Sling tension ----------------
        CalcDef(
            id = "sling", title = "Lifting Calculator — Sling Tension",
            subtitle = "Load + legs + sling angle → tension in each leg",
            formula = "Tension per leg = (load ÷ number of legs) ÷ sin(sling angle to horizontal)\n" +
                "Bands: under 45° dangerous · 45–60° caution · over 60° preferred",
            help = "True capacity (SWL) comes ONLY from the crane manufacturer's load chart for " +
                "the exact crane and setup. This tool does geometry and sling math — it cannot " +
                "give your crane's SWL. The tension assumes the load is shared equally between " +
                "the legs and the slings are symmetrical — an off-centre centre of gravity loads " +
                "one leg more. Use the sling's marked WLL at the actual angle, and never rig " +
                "below 30° to horizontal. Precautions: ${MeasureContent.LIFT_PRECAUTIONS.joinToString(" ")}",
            fields = listOf(
                CalcField("load", "Load weight (t)"),
                CalcField("legs", "Sling legs", FieldKind.SELECT, 0.0, listOf("2 legs", "4 legs"), 0),
                CalcField("angle", "Sling angle to horizontal (°)", default = 60.0)
            ),
            compute = { n, s ->
                val load = n["load"] ?: 0.0
                val legCount = if (s["legs"] == 1) 4 else 2
                val angle = n["angle"] ?: 0.0
                val tension = LiftMath.slingTensionPerLegT(load, legCount, angle)
                if (load <= 0.0) CalcOutcome("Enter the load weight first")
                else if (tension == null) CalcOutcome("Enter a sling angle between 0° and 90° (exclusive)")
                else {
                    // Tension is computed before the load check, but a non-positive load takes
                    // precedence and shows its prompt. A null tension is the only signal used for
                    // an out-of-range angle. legCount treats only selection index 1 as four legs,
                    // so a missing selection means two.
                    val band = SlingBands.bandFor(angle)
                    val note = when (band) {
                        SlingBand.DANGER -> "⚠ DANGEROUS angle — tension multiplies fast below 45°. Re-rig longer slings or a spreader."
                        SlingBand.CAUTION -> "Caution — acceptable with care; 60° or more is preferred."
                        SlingBand.OK -> "Good angle — tension is close to the straight share of the load."
                    }
                    // The colour is picked from the same band as the note, so message and colour
                    // cannot disagree. Both whens are exhaustive over SlingBand, so a new band
                    // needs an entry in each.
                    val color = when (band) {
                        SlingBand.DANGER -> 0xFFC1272D.toInt()
                        SlingBand.CAUTION -> 0xFF9C7200.toInt()
                        SlingBand.OK -> 0xFF2E8B57.toInt()
                    }
                    // The detail repeats the inputs so the headline can be checked by hand. Per
                    // the formula text, 10 t on 2 legs at 60° is 5 ÷ sin 60° ≈ 5.77 t per leg. At
                    // 30° the same share becomes 10 t per leg.
                    CalcOutcome(
                        "Tension per leg = ${fmt2(tension)} t",
                        "$legCount legs at ${fmt2(angle)}° sharing ${fmt2(load)} t.\n$note",
                        resultColor = color
                    )
                }
            }
        )
    )

    // ---------------- Unit conversions ----------------

    val CONVERSIONS: List<ConvDef> = listOf(
        ConvDef("temp", "Temperature", "°C", "°F", Calcs::cToF, Calcs::fToC),
        ConvDef("length", "Length", "m", "ft", Calcs::mToFt, Calcs::ftToM),
        ConvDef("weight", "Weight", "kg", "lb", Calcs::kgToLb, Calcs::lbToKg),
        ConvDef("wind", "Wind speed", "km/h", "mph", Calcs::kmhToMph, Calcs::mphToKmh),
        ConvDef("light", "Illuminance", "lux", "foot-candles", Calcs::luxToFc, Calcs::fcToLux)
    )
}
