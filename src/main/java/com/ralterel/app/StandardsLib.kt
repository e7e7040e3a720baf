/*
 * Holds a fixed, in-memory table of health and safety standard entries and offers two ways to
 * query it. Four private helpers build each StdEntry by pairing one of the four group constants
 * with a reference string prefixed for that group. ALL collects every entry once, when the object
 * is first initialized, in the order of the add calls. search lowercases a trimmed query and keeps
 * the entries whose reference, title, summary or group contains it, while byGroup keeps the
 * entries whose group equals the argument exactly. Both return the whole of ALL for an empty
 * string, and neither changes any state, so calls may come in any order.
 */
package com.ralterel.app

/**
 * Built-in library of common health & safety standards — a quick reference that can be
 * searched and consulted offline.
 *
 * NOT EXHAUSTIVE. This covers commonly cited clauses/subparts across ISO 45001, OSHA 1910
 * (general industry), OSHA 1926 (construction), and the NEBOSH International General Certificate.
 * It is a reference aid, not a substitute for the official standard text.
 */
object StandardsLib {

    /**
     * Each group name is both the label stored in an entry's group field and the key byGroup
     * compares against, so renaming one changes the string callers must pass. search also matches
     * these names, so a query such as "construction" returns every entry in the OSHA 1926 group.
     */
    const val G_ISO = "ISO 45001"
    const val G_1910 = "OSHA 1910 (General Industry)"
    const val G_1926 = "OSHA 1926 (Construction)"
    const val G_NEBOSH = "NEBOSH IGC"

    /**
     * Listed in the same order as the blocks of ALL. Every entry is added through one of the four
     * helpers below, so each entry's group is one of these four values, and passing any element
     * here to byGroup returns a non-empty list.
     */
    val GROUPS = listOf(G_ISO, G_1910, G_1926, G_NEBOSH)

    /**
     * Builds the reference by prefixing the clause, so iso("6.1.2", ...) gives "ISO 45001 Cl.
     * 6.1.2". The clause stays a plain string, so it is matched as text and never parsed as a
     * number.
     */
    private fun iso(ref: String, title: String, summary: String) =
        StdEntry(G_ISO, "ISO 45001 Cl. $ref", title, summary)

    /**
     * The reference becomes "29 CFR 1910." plus the section, so "147" gives "29 CFR 1910.147".
     * Because that prefix is part of ref, a query of "cfr" matches every OSHA entry in both
     * groups.
     */
    private fun osha1910(ref: String, title: String, summary: String) =
        StdEntry(G_1910, "29 CFR 1910.$ref", title, summary)

    /**
     * Follows the same pattern for the construction part, so "501" gives "29 CFR 1926.501". The
     * group differs from osha1910's, which lets byGroup keep the two OSHA parts apart even though
     * both share the "29 CFR" prefix.
     */
    private fun osha1926(ref: String, title: String, summary: String) =
        StdEntry(G_1926, "29 CFR 1926.$ref", title, summary)

    /**
     * Takes the element number as an Int and formats it into the reference, so element 3 becomes
     * "NEBOSH IGC Element 3".
     */
    private fun nebosh(n: Int, title: String, summary: String) =
        StdEntry(G_NEBOSH, "NEBOSH IGC Element $n", title, summary)

    /**
     * Built once with buildList into a read-only list. search and byGroup filter it without
     * reordering, so the order of the add calls is the order callers see. Entries sit in four
     * blocks matching GROUPS, and within the ISO block each parent clause comes right before its
     * sub-clauses.
     */
    val ALL: List<StdEntry> = buildList {
        // ---------------- ISO 45001 — OH&S management systems (clauses 4–10) ----------------
        add(iso("4", "Context of the organization", "The organization works out the internal and external issues that affect health and safety, and who its interested parties are."))
        // Clause numbers are only text inside ref. search("4") therefore returns every ISO entry,
        // not just Clause 4, because each ISO ref contains "45001".
        add(iso("4.1", "Understanding the organization and its context", "Determine the internal and external issues that can affect the OH&S management system and its intended results."))
        add(iso("4.2", "Needs and expectations of workers and other interested parties", "Identify workers and other interested parties, what they need and expect, and which of those needs become legal or other requirements."))
        add(iso("4.3", "Scope of the OH&S management system", "Decide the boundaries of the system — which sites, activities and workers it covers — and keep the scope documented."))
        add(iso("4.4", "OH&S management system", "Establish, run, maintain and continually improve the system and the processes it needs, in line with the standard."))
        add(iso("5", "Leadership and worker participation", "Top management leads the system, sets the policy, assigns clear responsibilities and makes sure workers are consulted and take part."))
        add(iso("5.1", "Leadership and commitment", "Top management takes overall responsibility for preventing work-related injury and ill health and for providing safe and healthy workplaces."))
        add(iso("5.2", "OH&S policy", "A documented policy that commits to safe and healthy working conditions, eliminating hazards, legal compliance, continual improvement and worker participation."))
        add(iso("5.3", "Organizational roles, responsibilities and authorities", "Top management assigns and communicates who is responsible for what in the system, including reporting on its performance."))
        add(iso("5.4", "Consultation and participation of workers", "Workers and their representatives are consulted and take part — hazard identification, incident investigation, audits, changes and control decisions."))
        add(iso("6", "Planning", "Plan how to handle risks and opportunities, identify hazards, meet legal requirements and set OH&S objectives."))
        add(iso("6.1", "Actions to address risks and opportunities", "Plan actions for OH&S risks, other risks to the system itself, and opportunities — and how to integrate them into normal work processes."))
        // Detailed sub-clauses of 6.1 — the substantive planning requirements.
        add(iso("6.1.1", "General (planning considerations)", "When planning for the system, consider the Clause 4 issues, the interested-party requirements and the scope, and determine the risks and opportunities that must be addressed so the system achieves its intended results, prevents undesired effects and improves continually."))
        add(iso("6.1.2", "Hazard identification and assessment of risks and opportunities", "Ongoing, proactive hazard identification covering routine and non-routine work, emergencies, people, changes, past incidents and how work is organized — including human factors."))
        add(iso("6.1.3", "Determination of legal requirements and other requirements", "Establish and maintain a process to determine and have access to up-to-date legal requirements and other requirements that apply to the organization's hazards, OH&S risks and system, and take them into account when establishing and running the system."))
        add(iso("6.1.4", "Planning action", "Plan the actions needed to address the risks and opportunities from 6.1.1 and 6.1.2 and the requirements from 6.1.3, how to integrate and implement those actions into the system's processes, and how to evaluate their effectiveness."))
        add(iso("6.2", "OH&S objectives and planning to achieve them", "Objectives are measurable, monitored and communicated, with planning that says what will be done, by whom, by when, and with what resources."))
        add(iso("7", "Support", "The resources, competence, awareness, communication and documented information the system needs to work."))
        add(iso("7.1", "Resources", "Provide the resources needed to establish, run, maintain and improve the OH&S management system."))
        add(iso("7.2", "Competence", "Workers must be competent — by education, training or experience — for work that affects OH&S performance; keep evidence of competence."))
        add(iso("7.3", "Awareness", "Workers are aware of the policy, the hazards and risks relevant to them, incidents, and what their contribution and non-compliance mean."))
        add(iso("7.4", "Communication", "Plan what to communicate about OH&S, when, to whom and how — internally and externally, including contractors and visitors."))
        add(iso("7.5", "Documented information", "Create, update and control the documents and records the system requires, so the right version is available where work happens."))
        add(iso("8", "Operation", "Run the planned controls: operate by the hierarchy of controls, manage change, control procurement and contractors, and prepare for emergencies."))
        add(iso("8.1", "Operational planning and control", "Plan, implement and control the processes needed to meet OH&S requirements and carry out the actions planned under Clause 6."))
        add(iso("8.1.1", "General (operational planning and control)", "Implement the Clause 6 actions by establishing criteria for the processes, implementing control of the processes in accordance with those criteria, keeping documented information as evidence, and coordinating the relevant parts of the system where several employers share a workplace."))
        // Summaries are searched too, so a query of "ppe" finds this entry as well as the OSHA PPE
        // entries, since lowercasing "PPE" in the summary makes it match.
        add(iso("8.1.2", "Eliminating hazards and reducing OH&S risks", "Reduce risk using the hierarchy of controls, in order: eliminate the hazard; substitute with less hazardous materials or processes; engineering controls and reorganization of work; administrative controls including training; then PPE."))
        add(iso("8.1.3", "Management of change", "Planned and temporary changes — new products, processes, equipment, staff, legal requirements — are reviewed for OH&S consequences before they take effect."))
        add(iso("8.1.4", "Procurement", "Controls so purchased goods and services meet OH&S requirements; coordinate with contractors on each other's hazards, and control outsourced processes."))
        add(iso("8.2", "Emergency preparedness and response", "Plan how to respond to identified emergencies: first aid, fire response, alarms, evacuation, trained responders, periodic drills and reviews after tests or real events."))
        add(iso("9", "Performance evaluation", "Monitor and measure how the system performs, audit it, and have top management review it."))
        add(iso("9.1", "Monitoring, measurement, analysis and performance evaluation", "Decide what to monitor, with valid methods and calibrated equipment; evaluate compliance with legal and other requirements; keep evidence of results."))
        add(iso("9.2", "Internal audit", "Audits at planned intervals, by an objective programme, checking the system conforms to the standard and is effectively implemented and maintained."))
        add(iso("9.3", "Management review", "Top management reviews the system at planned intervals — performance, incidents, audit results, consultation, risks and resources — and decides on improvements."))
        add(iso("10", "Improvement", "Improve the system's suitability, adequacy and effectiveness, and act on incidents and nonconformities."))
        add(iso("10.1", "Improvement — general", "Identify opportunities to improve OH&S performance and carry out the necessary actions."))
        add(iso("10.2", "Incident, nonconformity and corrective action", "React in time, control and correct, review root causes (with worker participation), act so it does not recur, and review whether the actions worked."))
        add(iso("10.3", "Continual improvement", "Continually improve by promoting a positive OH&S culture, worker participation and communication of results."))

        // ---------------- OSHA 1910 — general industry (selected) ----------------
        add(osha1910("22", "Walking-working surfaces — general requirements", "Workplace floors and surfaces must be clean, dry where possible, free of hazards, and regularly inspected and maintained."))
        // Numbers in summaries are matched as text. search("4 feet") returns this entry and the
        // 1926.651 excavation entry, whose summary contains the same phrase.
        add(osha1910("28", "Duty to provide fall protection and falling-object protection", "Employers must provide fall protection for employees on walking-working surfaces with unprotected sides or edges 4 feet or more above a lower level."))
        add(osha1910("95", "Occupational noise exposure", "Protection against noise at or above an 85 dBA 8-hour average: a hearing conservation programme with monitoring, audiograms, hearing protectors and training; PEL of 90 dBA TWA."))
        add(osha1910("132", "Personal protective equipment — general requirements", "Where hazards exist the employer assesses the workplace, selects suitable PPE, provides it free, trains each user and keeps a written certification of the hazard assessment."))
        add(osha1910("133", "Eye and face protection", "Suitable eye or face protection wherever flying particles, liquid chemicals, molten metal, light radiation or similar hazards can injure the eyes or face."))
        add(osha1910("134", "Respiratory protection", "Where respirators are needed: a written programme with medical evaluation, fit testing, selection, use, cleaning, maintenance and training."))
        add(osha1910("138", "Hand protection", "Gloves selected for the hazard — cuts, chemicals, heat, punctures — wherever hands are exposed to harm."))
        add(osha1910("140", "Personal fall protection systems", "Performance and design criteria for personal fall arrest, restraint, positioning and other fall protection systems, including inspection before use."))
        add(osha1910("141", "Sanitation", "Potable drinking water, toilets, washing facilities and general housekeeping standards for permanent workplaces."))
        // This summary starts with "Isolate". search("iso") therefore returns this entry alongside
        // the ISO 45001 group, because matching uses plain substrings and not whole words.
        add(osha1910("147", "The control of hazardous energy (lockout/tagout)", "Isolate machines from energy sources during servicing: written procedures, locks and tags, employee training, periodic inspections and controlled release from lockout."))
        add(osha1910("151", "Medical services and first aid", "Trained first-aid personnel and supplies readily available; where corrosive materials are used, suitable facilities for quick drenching of eyes and body."))
        add(osha1910("157", "Portable fire extinguishers", "Extinguishers provided, mounted, identified, inspected monthly and serviced annually; employees trained in their use where required."))
        add(osha1910("178", "Powered industrial trucks", "Design, maintenance and use of forklifts and similar trucks, including operator training, certification and safe load handling."))
        add(osha1910("212", "Machine guarding — general requirements", "Point of operation, ingoing nip points, rotating parts and flying chips must be guarded so no part of the operator's body enters the danger zone."))
        add(osha1910("242", "Hand and portable powered tools — general requirements", "Tools must be kept in safe condition, regularly inspected, and removed from service when defective."))
        add(osha1910("303", "Electrical — general requirements", "Electrical installations must be approved, free from recognized hazards, suitably guarded and properly maintained."))
        add(osha1910("333", "Selection and use of work practices (electrical)", "De-energize parts before work unless infeasible; lockout/tagout of circuits, safe clearances and protective equipment for energized work."))
        add(osha1910("1000", "Air contaminants", "Employee exposure to listed substances must not exceed the permissible exposure limits in Tables Z-1, Z-2 and Z-3."))

        // ---------------- OSHA 1926 — construction (selected) ----------------
        add(osha1926("20", "General safety and health provisions", "The employer must initiate and maintain an accident prevention programme, with frequent and regular inspections of the site, materials and equipment by competent persons."))
        add(osha1926("21", "Safety training and education", "Employers must instruct each employee in recognizing and avoiding unsafe conditions and the regulations that apply to their work."))
        add(osha1926("25", "Housekeeping", "Work areas, passageways and stairs kept clear; scrap and debris removed; materials stored tidily and not so as to endanger employees."))
        add(osha1926("28", "Personal protective equipment", "The employer is responsible for requiring and providing appropriate PPE wherever hazards are present."))
        add(osha1926("50", "Medical services and first aid", "First-aid supplies readily available, checked regularly; trained persons and provisions for prompt medical attention and transportation."))
        // The unit is stored with the micro sign and a superscript three, which lowercase() leaves
        // unchanged. A query typed as "ug/m3" finds neither this entry nor the silica entry.
        add(osha1926("62", "Lead (construction)", "Exposure assessment, PEL of 50 µg/m³, hygiene facilities, protective clothing, medical surveillance and training where lead is present."))
        add(osha1926("95", "Criteria for personal protective equipment", "PPE must be provided, used and maintained in a sanitary and reliable condition wherever hazards make it necessary."))
        add(osha1926("100", "Head protection", "Helmets wherever falling objects, electrical shock or bump hazards exist; helmets must meet the referenced ANSI standard."))
        add(osha1926("101", "Hearing protection", "Feasible engineering or administrative controls first; where noise still exceeds the limits in 1926.52, hearing protectors must be provided and used."))
        add(osha1926("102", "Eye and face protection", "Eye and face protection against physical, chemical and radiation hazards, meeting the referenced ANSI standards, with side protection where needed."))
        // This summary cites 1910.134, so search("1910") returns this construction entry together
        // with the whole OSHA 1910 group, whose group name and refs both contain that text.
        add(osha1926("103", "Respiratory protection", "Where respirators are required, a complete programme as set out in 1910.134 applies to construction work."))
        add(osha1926("150", "Fire protection", "A fire protection programme for all phases of construction: extinguishers, water supply, fire watches and alarm arrangements as the site requires."))
        add(osha1926("251", "Rigging equipment for material handling", "Rigging inspected before each shift and during use; slings and hardware within rated capacities, defective gear removed from service."))
        add(osha1926("300", "Hand and power tools — general requirements", "All tools, employer- or employee-supplied, kept in safe condition; guards in place; defective tools removed from service."))
        add(osha1926("350", "Gas welding and cutting", "Safe handling of cylinders and fuel gases: secured upright, valve protection caps, separation of oxygen and fuel gas, and fire watch rules."))
        add(osha1926("405", "Wiring methods, components and equipment", "Temporary wiring requirements for construction: ground-fault protection (GFCI or an assured grounding programme), proper splices and strain relief."))
        add(osha1926("416", "Electrical — general safety requirements", "No work on energized circuits unless protected; barriers and warning signs; equipment kept clear of overhead lines or de-energized/grounded."))
        // The load factor is written with a multiplication sign, so a query of "4x" does not match
        // this summary.
        add(osha1926("451", "Scaffolds — general requirements", "Capacity (own weight plus 4× the intended load), safe access, footing, platform width and construction rules for all scaffold types."))
        add(osha1926("452", "Scaffolds — additional requirements for specific types", "Type-by-type rules: tube and coupler, fabricated frame, pump jack, ladder jack, window jack, horse scaffolds and others."))
        add(osha1926("454", "Scaffolds — training requirements", "A qualified person trains everyone who works on a scaffold in its hazards and safe use; retraining whenever deficiencies show."))
        add(osha1926("501", "Duty to have fall protection", "Each employee on a walking/working surface 6 feet or more above a lower level must be protected — guardrails, safety nets or personal fall arrest — with specific rules for leading edges, hoisting areas, ramps and excavations."))
        // The anchorage figure is stored as "5,000", so search("5000") misses this entry, because
        // the comma is part of the stored text.
        add(osha1926("502", "Fall protection systems — criteria and practices", "How guardrails, safety nets, personal fall arrest, positioning, warning-line and controlled-access systems must be built, installed and inspected — e.g. arrest systems limit free fall to 6 feet and anchorages hold 5,000 lb per attached employee."))
        add(osha1926("503", "Fall protection — training requirements", "A competent person trains exposed employees on fall hazards and the systems in use; written certification kept; retraining when work or systems change."))
        add(osha1926("651", "Excavations — specific requirements", "Utility location before digging, safe access and egress within 25 feet for trenches 4 feet or deeper, protection from falling material and cave-in inspection by a competent person daily."))
        add(osha1926("652", "Excavations — requirements for protective systems", "Employees in excavations 5 feet or deeper must be protected by sloping, benching, shoring or shielding designed for the soil type (or a registered professional engineer's design)."))
        add(osha1926("701", "Concrete and masonry — general requirements", "No construction loads on a structure beyond its capacity; formwork and shoring designed and inspected; rebar impalement protection; cast-in-place and precast rules."))
        add(osha1926("752", "Steel erection — site layout, hoisting and rigging", "Site layout and access for steel erection, a site-specific erection plan where required, hoisting and rigging inspection and safe load control."))
        add(osha1926("1053", "Ladders", "Ladder design, capacity, angle (4:1 for portable ladders), extension 3 feet above the landing, inspection and safe use rules."))
        add(osha1926("1153", "Respirable crystalline silica (construction)", "PEL of 50 µg/m³; exposure control plans, engineering controls and work practices by task (Table 1), medical surveillance and communication of hazards."))
        // The section range in the summary uses an en dash, so a query typed with a hyphen, such
        // as "1400-1442", does not match this entry.
        add(osha1926("1400", "Cranes and derricks in construction — scope (Subpart CC)", "The crane standard covering power-operated equipment that can hoist and move loads horizontally: operator certification, inspections, assembly/disassembly and power line safety in 1926.1400–1442."))

        // ---------------- NEBOSH IGC — 11 elements (overview) ----------------
        add(nebosh(1, "Why we should manage workplace health and safety", "The moral, legal and financial reasons for managing health and safety, and the employer's and employee's duties they create."))
        // This summary names ISO 45001, so a search for "45001" returns this NEBOSH element as
        // well as every ISO entry, whose refs all carry that text.
        add(nebosh(2, "How health and safety management systems work and what they look like", "The key elements of a management system (such as ISO 45001 and HSG65): policy, organizing, planning, measuring performance, audit and review."))
        add(nebosh(3, "Managing risk — understanding people and processes", "Hazard identification, risk assessment, the hierarchy of control, safe systems of work, permits to work, emergency procedures and the human factors that affect behaviour."))
        add(nebosh(4, "Health and safety monitoring and measuring", "Active and reactive monitoring: inspections, audits, incident investigation, reporting and how performance is measured and reviewed."))
        add(nebosh(5, "Physical and psychological health", "Health hazards: noise, vibration, radiation, stress and welfare — their effects, assessment and control measures."))
        add(nebosh(6, "Musculoskeletal health", "Manual handling and repetitive work: ergonomic risk factors, assessment and controls for work-related upper limb and back injuries."))
        add(nebosh(7, "Chemical and biological agents", "Classification and routes of entry of hazardous substances, exposure limits, control measures, and biological agents such as legionella."))
        add(nebosh(8, "General workplace issues", "Safe movement of people and vehicles, work at height, confined spaces, construction and maintenance work, and workplace welfare facilities."))
        add(nebosh(9, "Work equipment", "Hazards of machinery and work equipment, hand and power tools, and the control measures for their selection, use, maintenance and inspection."))
        add(nebosh(10, "Fire", "Fire principles, prevention, fire risk assessment, means of escape, firefighting equipment and emergency procedures."))
        add(nebosh(11, "Electricity", "Electrical hazards and injuries, safe use of electrical equipment, safe working in the vicinity of overhead lines and underground cables."))
    }

    /** Simple case-insensitive search across ref, title, summary and group. */
    fun search(query: String): List<StdEntry> {
        // The query is trimmed before the empty check, so a query of only spaces is treated as
        // empty. Kotlin's lowercase() uses the invariant locale, so results do not vary with the
        // device language.
        val q = query.trim().lowercase()
        // An empty query returns the ALL list itself rather than a filtered copy, so the caller
        // gets every entry in library order.
        if (q.isEmpty()) return ALL
        // An entry is kept when any one of its four fields contains the query, and it appears once
        // even if several fields match. For example, "lockout" matches 1910.147 through both its
        // title and summary, and 1910.333 through its summary.
        return ALL.filter {
            // Each field is lowercased on every call and compared with the already lowercased
            // query. The whole query must appear as one unbroken substring, so "fall training"
            // matches nothing while "fall" finds the fall protection entries.
            it.ref.lowercase().contains(q) ||
                it.title.lowercase().contains(q) ||
                it.summary.lowercase().contains(q) ||
                it.group.lowercase().contains(q)
        }
    }

    /**
     * Unlike search, this compares the whole group string exactly and with case, so callers should
     * pass a G_ constant or an element of GROUPS. Any other non-empty string, such as "iso 45001",
     * yields an empty list, and an empty string returns ALL unchanged.
     */
    fun byGroup(group: String): List<StdEntry> =
        if (group.isEmpty()) ALL else ALL.filter { it.group == group }
}
