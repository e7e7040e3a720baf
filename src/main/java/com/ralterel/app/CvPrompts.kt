/*
 * Builds the instruction text for an AI extraction of a CV: a fixed system message plus a prompt
 * that embeds the raw CV text under a JSON template. The template's keys match CvProfile's
 * properties except photoRel, with experience and education as nested objects, and missing facts
 * map to "" or []. The prompt keeps only the first 12,000 characters of the input, so anything
 * later in a long CV never reaches the model.
 */
package com.ralterel.app

/**
 * Holds only a constant and a pure function, so it has no state and needs no call order.
 */
object CvPrompts {

    /**
     * Demands a bare JSON object with no fences or commentary, so the reply is meant to be the
     * object itself.
     */
    val SYSTEM =
        "You are a senior Health, Safety & Environment (HSE) document author assisting a qualified HSE manager. " +
        "You write formal, professional, controlled-document English (or the document language requested) in the style of ISO 45001 " +
        "documentation and Gulf-region construction HSE practice. Be specific and practical: name real hazards, real controls, real responsibilities. " +
        "Never invent company registration numbers, people's names, or legal citations you are unsure of. " +
        "Respond with ONLY the JSON object requested — no markdown, no commentary, no code fences."

    /** Ask the AI to turn the raw extracted text into a structured [CvProfile].
     *  Facts only — the model must not invent employers, dates or degrees. */
    fun parsePrompt(rawText: String): String = """
You are extracting a curriculum vitae (CV) from the text below into a structured profile.

Return ONLY one JSON object with EXACTLY these fields (use "" / [] when a fact is not in the text — never invent employers, dates or qualifications):
{
  "fullName": "...", "jobTitle": "...", "nationality": "...", "dateOfBirth": "...",
  "location": "...", "phone": "...", "email": "...", "visaStatus": "...",
  "languages": ["..."], "summary": "2-4 sentence professional summary",
  "experience": [{"role": "...", "company": "...", "location": "...", "from": "Mon YYYY", "to": "Mon YYYY", "current": false, "bullets": ["duty or achievement"]}],
  "education": [{"qualification": "...", "institution": "...", "year": "..."}],
  "certifications": ["..."], "skills": ["..."], "drivingLicence": "...", "declaration": true
}
Rules: keep the person's own facts and wording where possible; write the summary in the third person or neutral professional style; most recent job first; one bullet per duty/achievement; a job marked as current/present gets "current": true and "to": "". The JSON must be strictly valid — every object inside an array wrapped in { } and separated by commas.

TEXT:
${rawText.take(12_000)}
""".trimIndent()
}
