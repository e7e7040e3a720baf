/*
 * Holds the fixed catalogue of fillable document formats, built once when the HouseFormats object
 * is first used. Each entry ties a template asset and its extension to header fields with optional
 * HouseDefault values. It also carries instruction text for the AI model, a jsonSchema sketching
 * the reply the model must give, optional column headers for rows and rows2, and a scrub list of
 * literal strings. The three FRM0011 option lists are joined into that format's guidance while ALL
 * is built, so their text and their order go straight into the prompt. Lookups scan ALL in
 * declaration order and return the first entry whose key or id matches exactly, or null.
 */
package com.ralterel.app

// Body-part / injury-source / injury-nature option lists for the FRM0011 injury report form.

val FRM0011_BODY_PARTS = listOf(
    "Abdomen", "Chest", "Genitalia", "Knee", "Pelvis", "Ankle", "Ear(s)", "Hand", "Leg/Foot",
    "Shoulder", "Arm", "Elbow", "Head", "Mouth", "Teeth", "Back – Lower", "Eye(s)", "Hip",
    "Multiple Parts", "Toe", "Back - Upper", "Face", "Internal Organs", "Neck", "Wrist",
    "Buttocks", "Finger(s)", "Jaw", "Nose", "Other",
)

/**
 * Twenty-five injury sources, joined with ", " into the FRM0011 guidance right after the thirty
 * body parts above. Because the join separator is a comma and a space, none of these entries
 * contains a comma, and one that did would read to the model as two options. The FRM0011 schema
 * leaves sourceOfInjury as a free string, and HouseGen.parse stores whatever trimmed string comes
 * back. So this list limits the answer only through the prompt wording, and a value outside it is
 * not rejected anywhere in this code. Entries reach the prompt character for character, dash
 * characters included.
 */
val FRM0011_INJURY_SOURCES = listOf(
    "Bite/Sting", "Caught In/Between Machine or Machinery", "Fall/Slip on Stairs", "Motor Vehicle Accident",
    "Repetitive Motions or Actions", "Burn – Chemical", "Caught In/Between Object Being Handled",
    "Fall/Slip Same Level", "Overexertion", "Rubbed/Abraded by Pressure", "Burn – Steam/Hot Fluids",
    "Contact with", "Fall from Height", "Stepped On/In", "Struck By", "Burn – Welding Operations",
    "Environmental", "Fire/Explosion", "Strain/Stress", "Workplace Violence", "Caught Between/On",
    "Exposure To", "Foreign Matter", "Struck Against", "Other",
)

/**
 * Twenty-five natures of injury, the last of the three lists joined into the FRM0011 guidance, so
 * the guidance string ends with a full stop straight after "Respiratory Condition". In this code
 * the three lists are read only inside that one guidance template, and only once, while ALL is
 * built. Editing an entry therefore changes the prompt text but not the schema, where
 * natureOfInjury stays a free string. The lists are independent of one another, so adding an entry
 * here needs no matching change in the body-part or source lists.
 */
val FRM0011_INJURY_NATURES = listOf(
    "Abrasion", "Contusion", "Fracture(s)", "Irritation", "Skin Disorder", "Allergic Reaction",
    "Cut/Laceration", "Hearing Loss", "Poisoning", "Amputation", "Dislocation", "Heat Stress",
    "Puncture", "Avulsion", "Electric Shock", "Hernia Rupture", "Sprains", "Burns", "Loss of Eye",
    "Infection", "Musculoskeletal Disorder", "Concussion", "Foreign Body", "Inflammation",
    "Respiratory Condition",
)

/**
 * The built-in [HouseFormat] definitions, with lookup by key or by id.
 */
object HouseFormats {
    /** Format keys. */
    const val K_FRM0005 = "HF_FRM0005"
    // Every key here is "HF_" plus its entry's id, e.g. "HF_FRM0011" for id "FRM0011", but nothing
    // enforces this: byKey compares only key and byId only id, so a caller holding "FRM0011" must
    // use byId. This key's entry extends the shared incident fields with nine person and approval
    // fields and fills both a one-column rows table and a five-column rows2 table. Its schema is
    // assembled from raw strings, so "1. ...\n2. ..." keeps a literal backslash-n, which the model
    // sees as a JSON newline escape inside the example value.
    const val K_FRM0011 = "HF_FRM0011"
    // The warning letter has eight header fields, with the date defaulting to TODAY_DDMMYYYY and
    // reportedBy to PREPARED_BY. The categories the model returns must repeat the exact names
    // quoted in its guidance, so rewording one of those quoted names changes what the model is
    // told to emit.
    const val K_WARNING = "HF_WARNING"
    // The monthly plan asks for a nested "activities" object keyed by day number. HouseGen.parse
    // flattens nested maps into dotted field keys, so the activity for day 15 arrives as
    // fields["activities.15"]. Its guidance is an ordinary string, so the inner quotes around
    // activities and the day keys are escaped with backslashes, unlike the raw-string schemas.
    const val K_MONTHLY = "HF_MONTHLY"
    // The evaluation's ratings come back as a nested object of numbers. Parse stores each one
    // under "ratings.<attribute>" as that Number's toString, so a rating of 4 reaches the fields
    // map as text, in whatever form MiniJson's number type prints. All fourteen attribute keys are
    // named only in the guidance text; the schema shows just two of them as examples.
    const val K_EVAL = "HF_EVAL"
    // The good-practice deck passes no fields argument, so its fields take the default empty list.
    // Its schema asks the model for five fields: bestPractice, description, whatItDoes, howItWorks
    // and controls. Like the campaign entry, its guidance tells the model to call the company only
    // "[Your Company]".
    const val K_GOODPRACTICE = "HF_GOODPRACTICE"
    // The witness statement's schema holds a single "statement" field. Three of its ten header
    // fields get defaults here: the date as TODAY_MMDDYYYY, the recorder as PREPARED_BY and the
    // organisation as ENTITY_PCT. The other seven are given none.
    const val K_WITNESS = "HF_WITNESS"
    // Each DAR tracker row has eight cells in rowsHeader's order, and the schema's example row
    // follows the same order. Parse keeps a row if any cell is non-blank and keeps it at the
    // length the model sent, so a shorter row is not padded to eight cells.
    const val K_DAR = "HF_DAR"
    // The initial notification uses incidentFields() alone, eight fields, and has no row tables.
    // Its classification codes are pipe-separated choices such as "RSG|CONTRACTOR|VISITOR". In
    // "gosi": "YES|NO|", the trailing pipe leaves an empty string among the listed choices.
    const val K_FRM0010 = "HF_FRM0010"
    // The drill report pairs nine header fields with timed rows of four cells matching rowsHeader,
    // and its guidance caps the sequence at 8 steps. "successful" is asked for as YES or NO, and
    // the weather facts come back as separate string fields.
    const val K_DRILL = "HF_DRILL"
    // The campaign is the only entry whose schema uses "slides". Parse keeps a slide when its
    // title or body is non-empty, and it reads "content" when "body" is absent. It also keeps the
    // list in the order sent, which the guidance ties to the seven content slides in contents
    // order.
    const val K_CAMPAIGN = "HF_CAMPAIGN"
    // The photo deck's rows are [area name, route photos, housekeeping photos]. The schema shows
    // the counts as strings such as "7", and parse turns numeric cells into text as well, so
    // either form arrives as strings. The limits on areas and photo counts are stated to the model
    // only and are not checked in this code.
    const val K_HOUSEKEEPING = "HF_HOUSEKEEPING"

    // Built once, in this order, when the object initializes. byKey and byId return the first
    // match, so order would matter only if a key or id repeated, and none does. incidentFields()
    // is a function, not a property, so calling it here works even though it is declared below: an
    // object's property initializers run top to bottom, and a property declared after ALL would
    // still be unset at this point. Each call builds a fresh list, and FRM0011 appends nine fields
    // to its 8, giving 17. Each schema's row width matches its rowsHeader, e.g. four cells for
    // FRM0005, whose guidance caps it at 9 rows.
    val ALL: List<HouseFormat> = listOf(
        HouseFormat(
            key = K_FRM0005,
            id = "FRM0005",
            title = "H&S Observation Report",
            formRef = "FRM-0005",
            asset = "hf_frm0005.xlsm",
            ext = "xlsm",
            fields = listOf(
                HouseField("programme", R.string.hf_f_programme, HouseDefault.PROJECT_PROGRAMME),
                HouseField("obsDate", R.string.hf_f_date, HouseDefault.TODAY_LONG),
                HouseField("contractorName", R.string.hf_f_contractor, HouseDefault.PROJECT_CONTRACTOR),
                HouseField("reportedBy", R.string.hf_f_reported_by, HouseDefault.LEAD_ASSESSOR)
            ),
            aiGuidance = "Draft the observation rows for the H&S Observation Report sheet. Each row: the " +
                "observation details (what was seen, where, the exact unsafe act/condition or good practice), the " +
                "risk rating & time frame in the format's own wording (one of: 'Imminent Danger - Immediately', " +
                "'Unsatisfactory - High - 72 hours', 'Improvement Required - Medium - 1 week', 'Improvement " +
                "Required - Low - 1 week', 'Meets Expectations', 'Best Practice'), the corrective action taken or " +
                "required, and the closeout date (dd/mm/yyyy) when already closed, else an empty string. Maximum " +
                "9 rows — the format has exactly 9 data rows.",
            jsonSchema = """{"title": "...", "rows": [["observation details", "risk rating - time frame", """ +
                """"corrective action", "closeout date or empty"]]}""",
            rowsHeader = listOf("H&S Observation Details", "Risk Rating & Time Frame", "Corrective Action",
                "Date / Closeout"),
            scrub = listOf(
                "Salem Sample", "Sample Contracting", "10 February 2026",
                "Damaged rams head", "Stored materials are blocking", "Cable damages found",
                "Housekeeping was very poor", "Falling Object"
            )
        ),
        HouseFormat(
            key = K_FRM0010,
            id = "FRM0010",
            title = "Initial Incident Notification",
            formRef = "FRM-0010",
            asset = "hf_frm0010.docx",
            ext = "docx",
            fields = incidentFields(),
            aiGuidance = "Draft the Initial Incident Notification. Write the detailed description as flowing " +
                "text of at most 2000 characters covering what, where, when, why and how, strictly from the " +
                "officer's account — never invent injuries, names or facts not given. Classify the incident " +
                "using the field codes in the schema. Severity uses the form's S0-S4 scale (S0 " +
                "Insignificant/Near Miss, S1 Minor, S2 Moderate, S3 Major, S4 Critical) for both actual and " +
                "potential outcomes.",
            jsonSchema = """{"title": "...", "fields": {"description": "...", "belongsTo": "RSG|CONTRACTOR|VISITOR", """ +
                """"gosi": "YES|NO|", "contractorDetails": "...", "visitorDetails": "...", "orgUnit": """ +
                """"CORPORATE|SUBSIDIARY|DEST_NA|DEST_REDSEA|DEST_AMAALA|DEST_OTHER", "orgDetail": "...", """ +
                """"functionalGroup": "PROJECT_DELIVERY|OPERATIONS|OTHER", "workRelated": "WORK|NONWORK", """ +
                """"recording": "RECORDABLE|REPORTABLE", "incidentType": "NEAR_MISS|INJURY|ILLNESS|MVA|FIRE|PROPERTY_DAMAGE", """ +
                """"consequences": ["FAC|MTC|RWC|LTI|FAT|PROP_DAMAGE|NA"], """ +
                """"agencies": ["AMBULANCE|POLICE|CIVIL_DEFENSE|SFSP|NATIONAL_SECURITY|COAST_GUARD|TRAFFIC|MOHRSD|OTHER|NA"], """ +
                """"severityActual": "S0|S1|S2|S3|S4", "severityPotential": "S0|S1|S2|S3|S4|NA", "remarks": "..."}}""",
            scrub = listOf(
                "Sample Area 1", "10.30", "10 February 2026",
                "11 February 2026", "sample cable", "sprained ankle"
            )
        ),
        HouseFormat(
            key = K_FRM0011,
            id = "FRM0011",
            title = "Incident Investigation Report",
            formRef = "FRM-0011",
            asset = "hf_frm0011.docx",
            ext = "docx",
            fields = incidentFields() + listOf(
                HouseField("approvedBy", R.string.hf_f_approved_by),
                HouseField("personName", R.string.hf_f_person_name),
                HouseField("personAge", R.string.hf_f_person_age),
                HouseField("personGender", R.string.hf_f_person_gender),
                HouseField("personBadge", R.string.hf_f_person_badge),
                HouseField("personIqama", R.string.hf_f_person_iqama),
                HouseField("personDesignation", R.string.hf_f_person_desig),
                HouseField("personCompany", R.string.hf_f_person_company),
                HouseField("personStartTime", R.string.hf_f_person_start)
            ),
            aiGuidance = "Draft the Incident Investigation Report content. Write the description and all " +
                "narrative in the PRESENT tense only — never the past tense (present tense means done and " +
                "continuing). The description covers what/where/when/why/how strictly from the officer's " +
                "account. Give the activity being performed, the injured person's consequence code, body parts / source / nature of injury " +
                "using the form's reference-table wording, PPE compliance, the medical facility, root causes " +
                "as a numbered text block, preventive measures (one per row, max 3), the preventive action plan " +
                "rows (action, responsibility, entity, due date mm/dd/yyyy, status; max 3) and any attachments " +
                "list (max 4). Classification and severity codes exactly as in the schema (S0-S4 scale). " +
                "Body parts, source of injury and nature of injury MUST use ONLY these reference-table words " +
                "— Body parts: ${FRM0011_BODY_PARTS.joinToString(", ")}. Source of injury: " +
                "${FRM0011_INJURY_SOURCES.joinToString(", ")}. Nature of injury: " +
                "${FRM0011_INJURY_NATURES.joinToString(", ")}.",
            jsonSchema = """{"title": "...", "fields": {"description": "...", "activity": "...", """ +
                """"belongsTo": "RSG|CONTRACTOR|VISITOR", "gosi": "YES|NO|", "contractorDetails": "...", """ +
                """"orgUnit": "CORPORATE|SUBSIDIARY|DEST_NA|DEST_REDSEA|DEST_AMAALA|DEST_OTHER", "orgDetail": "...", """ +
                """"functionalGroup": "PROJECT_DELIVERY|OPERATIONS|OTHER", "workRelated": "WORK|NONWORK", """ +
                """"recording": "RECORDABLE|REPORTABLE", "incidentType": "NEAR_MISS|INJURY|ILLNESS|MVA|FIRE|PROPERTY_DAMAGE", """ +
                """"consequences": ["FAC|MTC|RWC|LTI|FAT|PROP_DAMAGE|NA"], """ +
                """"agencies": ["AMBULANCE|POLICE|CIVIL_DEFENSE|SFSP|NATIONAL_SECURITY|COAST_GUARD|TRAFFIC|MOHRSD|OTHER|NA"], """ +
                """"severityActual": "S0|S1|S2|S3|S4", "severityPotential": "S0|S1|S2|S3|S4|NA", """ +
                """"personConsequence": "FAC|MTC|RWC|LTI|FAT|", "bodyParts": "...", "sourceOfInjury": "...", """ +
                """"natureOfInjury": "...", "ppeCompliance": "YES|NO|NA", "medicalFacility": "...", """ +
                """"rootCauses": "1. ...\n2. ...", "attachments": "..."}, """ +
                """"rows": [["preventive measure"]], "rows2": [["action", "responsibility", "entity", "due date", "status"]]}""",
            rowsHeader = listOf("Preventive Measures"),
            rows2Header = listOf("Action List", "Responsibility", "Entity", "Due Date", "Status"),
            scrub = listOf(
                "Bilal Sample", "1234567891", "Sample Area 1", "10.40", "sample cable",
                "sprained ankle", "02/12/2026", "Medical Report", "Witness Staement",
                "Toolbox Talk on Walkway Safety (Sample)", "Site Monitoring",
                "Supervisor Walkway Checks (Sample)", "Construction Team", "HS Personal"
            )
        ),
        HouseFormat(
            key = K_WARNING,
            id = "WARNING",
            title = "HSE Warning Letter",
            formRef = "PCT-HSE-DAR-0013",
            asset = "hf_warning.docx",
            ext = "docx",
            fields = listOf(
                HouseField("letterDate", R.string.hf_f_date, HouseDefault.TODAY_DDMMYYYY),
                HouseField("empName", R.string.hf_f_emp_name),
                HouseField("empId", R.string.hf_f_emp_id),
                HouseField("empDesignation", R.string.hf_f_emp_desig),
                HouseField("empDepartment", R.string.hf_f_emp_dept),
                HouseField("raisedBy", R.string.hf_f_sig_raised),
                HouseField("reportedBy", R.string.hf_f_sig_reported, HouseDefault.PREPARED_BY),
                HouseField("approvedBy", R.string.hf_f_sig_approved)
            ),
            aiGuidance = "Draft the warning letter content. Choose the violation categories from the letter's " +
                "own list, by their exact names: 'Failure to wear appropriate PPE / Uniform', 'Use of " +
                "undesignated places for parking vehicles or for praying', 'Failure to follow instructions " +
                "(Supervisor / HSE decision is final)', 'Failure to follow procedure', 'Absence in Induction / " +
                "TBT', 'Loss of PPE (other than wear and tear)', 'Working without permit / ID / License', " +
                "'Involve if any dispute / Fight', 'Indulge in workplace violation, unprofessional behavior', " +
                "'Contribute for incident', 'Contribute for accident', 'Indulge in Theft', 'Misuse of " +
                "equipment or use of equipment / vehicles not assigned', 'Others'. The officer gives only a " +
                "one-line account — expand it into a FULL detailed violation description: what the employee " +
                "does, who is affected, which site rule it breaks, what risk it creates, and what the employee " +
                "must do now. Then write the HSE recommendation and the disciplinary action taken. Also give " +
                "the training requirement note (what training, if any, the employee must attend). " +
                "Write every narrative in the PRESENT tense only — never the past tense: describe what the " +
                "employee does and what must happen, because present tense means the practice is ongoing.",
            jsonSchema = """{"title": "...", "lists": {"categories": ["exact category name"]}, "fields": {"othersText": "...", """ +
                """"details": "...", "recommendation": "...", "actionTaken": "...", "training": "..."}}""",
            scrub = listOf(
                "Khalid Sample", "1234567890", "01-02-2026",
                "argued with his team leader", "Imran Sample", "David Sample"
            )
        ),
        HouseFormat(
            key = K_DAR,
            id = "DAR",
            title = "DAR Violation Tracker",
            formRef = "PCT DAR Tracker",
            asset = "hf_dar.xlsx",
            ext = "xlsx",
            fields = listOf(
                HouseField("trackerTitle", R.string.hf_f_tracker_title, HouseDefault.TRACKER_TITLE)
            ),
            aiGuidance = "Extract the violation register entries from the officer's account. One row per " +
                "person/entry: issued-to name, job title, date of warning issued (yyyy-mm-dd), category of " +
                "violation (use the tracker's own categories: PPE, Working at Height, Unsafe Act, Unsafe " +
                "Conditon), project title, description of the violation, disciplinary action (e.g. '1st " +
                "Warning'), remarks (e.g. 'Verbal Warning'). Never invent names or dates not in the account.",
            jsonSchema = """{"title": "...", "rows": [["name", "job title", "yyyy-mm-dd", "category", """ +
                """"project title", "description of violation", "disciplinary action", "remarks"]]}""",
            rowsHeader = listOf("Issued To", "Job Title", "Date of Warning Issued",
                "Category of Violation", "Project Title", "Descriptions of Violation", "Disciplinary Actions",
                "Remarks"),
            scrub = listOf(
                "Sample Worker", "Sample entry: unsafe act — PPE not worn",
                "Sample entry: lifting activity without a procedure",
                "Sample entry: equipment moved through a restricted route",
                "Sample entry: scaffolding platform left incomplete"
            )
        ),
        // DOCX — the personal witness statement.
        HouseFormat(
            key = K_WITNESS,
            id = "WITNESS",
            title = "Witness Statement",
            formRef = "FRM-0018",
            asset = "hf_witness.docx",
            ext = "docx",
            fields = listOf(
                HouseField("wName", R.string.hf_f_witness_name),
                HouseField("wContact", R.string.hf_f_witness_contact),
                HouseField("wPosition", R.string.hf_f_witness_position),
                HouseField("wDate", R.string.hf_f_date, HouseDefault.TODAY_MMDDYYYY),
                HouseField("wOrg", R.string.hf_f_witness_org),
                HouseField("wDuration", R.string.hf_f_witness_duration),
                HouseField("wSupervisor", R.string.hf_f_witness_supervisor),
                HouseField("recName", R.string.hf_f_recorded_by, HouseDefault.PREPARED_BY),
                HouseField("recPosition", R.string.hf_f_recorded_pos),
                HouseField("recOrg", R.string.hf_f_entity, HouseDefault.ENTITY_PCT)
            ),
            aiGuidance = "Write the witness statement in the FIRST PERSON as the witness's own account " +
                "('While I was working…'), strictly from the officer's dictation — a factual, chronological " +
                "account of what the witness personally saw and did. Never add facts, names or times not given.",
            jsonSchema = """{"title": "...", "fields": {"statement": "..."}}""",
            scrub = listOf(
                "Yusuf Sample", "0500000000", "Imran Sample", "Sample Rentals",
                "Tamer Sample", "15-Feb-26", "02/15/2026", "spilled oil"
            )
        ),
        HouseFormat(
            key = K_MONTHLY,
            id = "MONTHLY",
            title = "HSE Plan",
            formRef = "PCT Monthly Plan",
            asset = "hf_monthly.docx",
            ext = "docx",
            fields = listOf(
                HouseField("monthLabel", R.string.hf_f_month, HouseDefault.TODAY_MONTH_YEAR)
            ),
            aiGuidance = "Give the planned HSE activities for the requested month, keyed by DAY NUMBER in a " +
                "nested \"activities\" object: {\"1\": \"...\", \"2\": \"\", ...}. The APP builds the calendar " +
                "grid itself (the weekday header, the date labels and their alignment) — return ONLY the " +
                "day-numbered activities, no weekday names and no date labels. Spread 1-3 short activities " +
                "per working day professionally across the month (trainings, inspections, toolbox talks, " +
                "drills, audits, reports); leave rest days empty.",
            jsonSchema = """{"title": "...", "fields": {"activities": {"1": "activity for day 1", """ +
                """"2": "", "15": "activity for day 15"}}}""",
            rowsHeader = listOf("Date", "Planned Activities"),
            scrub = listOf(
                "September 2026", "Salary Survey", "Welfare Inspection Report",
                "Nd Medical Emergency Drill", "Bus Inspection", "Hot Work Training"
            )
        ),
        HouseFormat(
            key = K_EVAL,
            id = "EVAL",
            title = "Employee Evaluation",
            formRef = "PCT Employee Evaluation Form",
            asset = "hf_eval.xlsx",
            ext = "xlsx",
            fields = listOf(
                HouseField("empName", R.string.hf_f_emp_name),
                HouseField("empId", R.string.hf_f_emp_id),
                HouseField("empTitle", R.string.hf_f_emp_title),
                HouseField("managerName", R.string.hf_f_manager, HouseDefault.PREPARED_BY),
                HouseField("joiningDate", R.string.hf_f_joining),
                HouseField("periodFrom", R.string.hf_f_period_from),
                HouseField("periodTo", R.string.hf_f_period_to),
                HouseField("evalDate", R.string.hf_f_date, HouseDefault.TODAY_ISO),
                HouseField("deptProject", R.string.hf_f_dept_project, HouseDefault.DEPT_PROJECT),
                HouseField("pmName", R.string.hf_f_pm_name)
            ),
            aiGuidance = "Draft the evaluation. Rate each attribute 1-5 (1 Unsatisfactory, 2 Satisfactory, " +
                "3 Average, 4 Good, 5 Very Good) from the officer's account — balanced and evidence-based, " +
                "never all 5s without cause. Attribute keys: teamPlayer, attendance, flexibility, " +
                "responsibility, jobKnowledge, abilityToLearn, dependability, creativity, communication, " +
                "initiative, confidence, dedication, quality, quantity. Then one comment per attribute group " +
                "(Behavioral / Job Competency / Work Commitment) and a recommendation.",
            jsonSchema = """{"title": "...", "fields": {"ratings": {"teamPlayer": 4, "attendance": 5}, """ +
                """"commentBehavioral": "...", "commentCompetency": "...", "commentCommitment": "...", """ +
                """"recommendation": "..."}}""",
            scrub = listOf(
                "Omar Sample", "1001", "David Sample",
                "Assists & undertakes actions required without objection",
                "documentation and reporting need more focus"
            )
        ),
        // PPTX — the weekly good-practice deck; it has no header fields.
        HouseFormat(
            key = K_GOODPRACTICE,
            id = "GOODPRACTICE",
            title = "Weekly Good Practice",
            formRef = "PCT Weekly H&S Good Practice",
            asset = "hf_goodpractice.pptx",
            ext = "pptx",
            aiGuidance = "Draft the good-practice entry: a short best-practice title (e.g. 'Workers Drop " +
                "Off'). The description must be ONE small paragraph of plain declarative sentences stating " +
                "the concrete actions [Your Company] effectively performs in the practice — what is " +
                "monitored, cleaned, checked, disposed of, and supervised — together with the positive " +
                "outcomes they achieve (a safe hygienic environment, illness prevented, high welfare " +
                "standards, a healthy satisfied workforce) and the essential how and controls substance " +
                "woven into its own sentences, with no heading of its own. Weave in, in your own words " +
                "as part of the same paragraph, one short line stating the practice's benefit — never " +
                "as a separate section, never under its own heading. Frame everything positively and " +
                "professionally, as [Your Company] effectively doing this — never just the activity " +
                "title, never a question, never a definition of the practice, never negative or " +
                "doubtful wording, never generic filler. Write in the PRESENT tense only — never the " +
                "past tense: describe what [Your Company] conducts, does, checks, monitors and carries " +
                "out, because present tense means the practice has been done and keeps being done. Refer " +
                "to the company ONLY as [Your Company] — never name a real company. Keep the description " +
                "tight enough for the Program slide, about 8-10 rendered lines: the Program slide shows " +
                "only the Best Practice paragraph and this Description paragraph, no third section and " +
                "no extra heading, and both paragraphs must end inside the slide. Also describe, " +
                "concisely (2-3 sentences each), what the practice does, how it works, and its controls " +
                "— the Red Sea format's Details section carries those, and they must never be left out.",
            jsonSchema = """{"title": "...", "fields": {"bestPractice": "...", "description": "...", """ +
                """"whatItDoes": "...", "howItWorks": "...", "controls": "..."}}""",
            scrub = listOf(
                "Workers Drop Off", "As a good practice",
                "Week-39", "03-Oct-26", "THEME PARK PROJECT"
            )
        ),
        HouseFormat(
            key = K_DRILL,
            id = "DRILL",
            title = "Emergency Drill Report",
            formRef = "FRM-0008",
            asset = "hf_drill.docx",
            ext = "docx",
            fields = listOf(
                HouseField("drillDateTime", R.string.hf_f_drill_datetime, HouseDefault.TODAY_ISO),
                HouseField("destination", R.string.hf_f_destination, HouseDefault.PROJECT_LOCATION),
                HouseField("programme", R.string.hf_f_programme, HouseDefault.PROJECT_PROGRAMME),
                HouseField("contractorName", R.string.hf_f_contractor, HouseDefault.PROJECT_CONTRACTOR),
                HouseField("drillLocation", R.string.hf_f_drill_location),
                HouseField("preparedBy", R.string.hf_f_prepared_by, HouseDefault.PREPARED_BY),
                HouseField("preparedRole", R.string.hf_f_prepared_role, HouseDefault.HS_MANAGER),
                HouseField("approvedBy", R.string.hf_f_approved_by),
                HouseField("approvedRole", R.string.hf_f_approved_role, HouseDefault.PROJECT_MANAGER)
            ),
            aiGuidance = "Draft the emergency drill record: the drill scenario, the preparation, the timed " +
                "sequence of events (start time, duration, event/action, comment — max 8 steps, times " +
                "advancing from the drill start), the conclusion / suggestions for improvement, actions to " +
                "be taken, lessons learned, whether the drill was successful (YES/NO), and the weather " +
                "facts (weather, wind, temperature, target time, achieved time, participants).",
            jsonSchema = """{"title": "...", "fields": {"scenario": "...", "preparation": "...", """ +
                """"conclusion": "...", "actions": "...", "lessons": "...", "successful": "YES|NO", """ +
                """"weather": "...", "wind": "...", "temperature": "...", "targetTime": "...", """ +
                """"achievedTime": "...", "participants": "..."}, """ +
                """"rows": [["start time", "duration", "event / action", "comment"]]}""",
            rowsHeader = listOf("Start Time", "Duration", "Event / Action", "Comment"),
            scrub = listOf(
                "sample workshop",
                "waste bin",
                "Sample Amenities Building",
                "David Sample",
                "12-02-2026",
                "dry-powder extinguisher",
                "11:30 AM"
            )
        ),
        HouseFormat(
            key = K_CAMPAIGN,
            id = "CAMPAIGN",
            title = "H&S Campaign",
            formRef = "FRM-0019",
            asset = "hf_campaign.pptx",
            ext = "pptx",
            fields = listOf(
                HouseField("campaignName", R.string.hf_f_campaign_name),
                HouseField("campaignDate", R.string.hf_f_date, HouseDefault.TODAY_LONG)
            ),
            aiGuidance = "Draft the campaign deck content for the 7 content slides of the campaign " +
                "format, in this exact order — the presentation opens with the contents and then " +
                "follows them in order: " +
                "1 Contents — the contents of this campaign: list each item the campaign covers, " +
                "one per line, in the order the slides below follow it. " +
                "2 About the Site — something about the site and project where the campaign runs. " +
                "3 Why Housekeeping Is Necessary — why housekeeping is necessary on this site, and " +
                "what its benefits are. " +
                "4 Steps We Took — the steps we took in this housekeeping campaign, in order. " +
                "5-7 One campaign item per slide, in contents order — each slide describes one " +
                "thing the campaign did (posters, toolbox talks, demonstrations, inspections, as " +
                "the topic requires): what was done, where, and for whom. " +
                "Adapt titles when the campaign topic differs. Each slide: a short title, an " +
                "optional one-sentence intro, and the body text (short paragraphs or lines). " +
                "Professional campaign language for a construction workforce. Write every slide in " +
                "the PRESENT tense only — never the past tense: describe what [Your Company] " +
                "conducts, does and carries out in the campaign, because present tense means the " +
                "campaign actions have been done and keep being done. Refer to the company ONLY as " +
                "[Your Company] — never name a real company.",
            jsonSchema = """{"title": "...", "slides": [{"title": "...", "intro": "...", "body": "..."}]}""",
            scrub = listOf(
                "Hand Safety Awareness",
                "17 / 09 / 2026",
                "hand injuries",
                "Hand Safety toolbox talks",
                "Hand Safety posters"
            )
        ),
        HouseFormat(
            key = K_HOUSEKEEPING,
            id = "HOUSEKEEPING",
            title = "Material & Housekeeping Issues (Photo Deck)",
            formRef = "PCT Site Inspection Photo Report",
            asset = "hf_housekeeping.pptx",
            ext = "pptx",
            fields = listOf(
                // One combined field for the type and the project title.
                HouseField("projectLabel", R.string.hf_f_project_label, HouseDefault.PROJECT_NAME),
                HouseField("inspectionDate", R.string.hf_f_inspection_date, HouseDefault.TODAY_LONG)
            ),
            aiGuidance = "List the inspected areas for the Material & Housekeeping photo deck, IN THE " +
                "ORDER the officer names them (the deck places them in that order). For each " +
                "area give its name exactly as the officer states it (e.g. \"Area 2200\", \"SPA 1500\") " +
                "and the number of photos of each kind the officer reports for it: entrance/exit route " +
                "obstruction photos and housekeeping photos. Count only what the officer states — never " +
                "invent areas or photo counts. The deck holds at most 28 areas, 22 route areas " +
                "(83 photos) and 25 housekeeping areas (210 photos). " +
                "One row per area: [area name, route obstruction photos, housekeeping photos].",
            jsonSchema = """{"title": "...", "rows": [["Area 2200", "7", "33"]]}""",
            rowsHeader = listOf("Area", "Route Obstruction Photos", "Housekeeping Photos"),
            scrub = listOf(
                "08 October 2026",
                "293"
            )
        )
    )

    /** Header fields shared by the two incident forms. */
    private fun incidentFields(): List<HouseField> = listOf(
        HouseField("incidentDate", R.string.hf_f_incident_date, HouseDefault.TODAY_LONG),
        HouseField("incidentTime", R.string.hf_f_incident_time),
        HouseField("location", R.string.hf_f_location, HouseDefault.PROJECT_LOCATION),
        HouseField("completedBy", R.string.hf_f_completed_by, HouseDefault.PREPARED_BY),
        HouseField("reviewedBy", R.string.hf_f_reviewed_by, HouseDefault.REVIEWED_BY),
        HouseField("entity", R.string.hf_f_entity, HouseDefault.ENTITY_PCT),
        HouseField("completedDesignation", R.string.hf_f_completed_desig, HouseDefault.HS_MANAGER),
        HouseField("reviewedDesignation", R.string.hf_f_reviewed_desig, HouseDefault.HS_MANAGER)
    )

    // Linear scan of the twelve entries by exact, case-sensitive key. For example, byKey(K_DRILL),
    // i.e. "HF_DRILL", returns the Emergency Drill Report, while byKey("DRILL") returns null
    // because keys carry the HF_ prefix. An empty or unknown key also yields null, so every caller
    // must handle the miss.
    fun byKey(key: String): HouseFormat? = ALL.firstOrNull { it.key == key }

    // Same scan over id. byId("FRM0011") returns the Incident Investigation Report, but
    // byId("FRM-0011") returns null because that hyphenated string is the printed formRef, not the
    // id. byId("frm0011") also fails, because the comparison is case-sensitive.
    fun byId(id: String): HouseFormat? = ALL.firstOrNull { it.id == id }
}
