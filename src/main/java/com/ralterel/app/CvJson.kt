/*
 * Converts a CvProfile to and from ordered maps and JSON text through MiniJson. toStoredJson wraps
 * the profile with a "cv" kind tag and a normalized format key, and parseStored reverses that
 * wrapping. parseAi reads a profile out of free-form AI output and checks it against the raw text.
 * Both parse paths build the profile through profileFromMap, which trims strings and fills absent
 * fields.
 */
package com.ralterel.app

object CvJson {
    /**
     * linkedMapOf keeps the keys in this order, so the written JSON lists fields in a fixed order.
     */
    fun profileToMap(p: CvProfile): Map<String, Any?> = linkedMapOf(
        "fullName" to p.fullName,
        "jobTitle" to p.jobTitle,
        "photoRel" to p.photoRel,
        "nationality" to p.nationality,
        "dateOfBirth" to p.dateOfBirth,
        "location" to p.location,
        "phone" to p.phone,
        "email" to p.email,
        "visaStatus" to p.visaStatus,
        "languages" to p.languages,
        "summary" to p.summary,
        "experience" to p.experience.map { j ->
            mapOf(
                "role" to j.role, "company" to j.company, "location" to j.location,
                "from" to j.from, "to" to j.to, "current" to j.current, "bullets" to j.bullets
            )
        },
        "education" to p.education.map { e ->
            mapOf("qualification" to e.qualification, "institution" to e.institution, "year" to e.year)
        },
        "certifications" to p.certifications,
        "skills" to p.skills,
        "drivingLicence" to p.drivingLicence,
        "declaration" to p.declaration
    )

    /**
     * The format key is normalized before it is stored, and parseStored normalizes it again on
     * read.
     */
    fun toStoredJson(p: CvProfile, formatKey: String): String = MiniJson.write(
        linkedMapOf("kind" to "cv", "format" to CvFormats.normalize(formatKey), "profile" to profileToMap(p))
    )

    /** Returns null when stored JSON is not a CV contentJson. */
    fun parseStored(json: String): Pair<CvProfile, String>? {
        // Blank input returns early, so MiniJson.parse never sees it.
        if (json.isBlank()) return null
        val root = MiniJson.obj(MiniJson.parse(json))
        // The "kind" tag separates CV content from other stored JSON; any value other than "cv"
        // gives null.
        if (MiniJson.str(root["kind"]) != "cv") return null
        val p = MiniJson.obj(root["profile"])
        // A wrapper without a usable profile object is rejected rather than turned into an
        // all-empty profile.
        if (p.isEmpty()) return null
        return profileFromMap(p) to CvFormats.normalize(MiniJson.str(root["format"]))
    }

    /** Strict parse of AI output: returns null for the whole profile when any job or qualification in the output did not parse into a non-blank entry. */
    fun parseAi(output: String): CvProfile? =
        AiPrompts.extractJsonObject(DocGen.stripFences(output))?.let { rec ->
            if (rec.isEmpty()) return null
            // The profile may sit under a "profile" key or be the object itself; the fallback to
            // rec covers the bare form.
            val p = profileFromMap(MiniJson.obj(rec["profile"]).ifEmpty { rec })
            if (p.isBlank()) return null
            // The count runs over the raw output, not the parsed map. For example, three "role":
            // keys against two non-blank jobs gives 3 > 2, so the whole profile is rejected.
            val adroles = Regex("\"role\"\\s*:").findAll(output).count()
            if (adroles > p.experience.count { !it.isBlank() }) return null
            // Same check for education: each "qualification": key in the text needs a matching
            // non-blank parsed entry.
            val eduq = Regex("\"qualification\"\\s*:").findAll(output).count()
            if (eduq > p.education.count { !it.isBlank() }) return null
            p
        }

    /**
     * Each item is trimmed, and items that are null after MiniJson.str or empty after trimming are
     * dropped, so [" a ", ""] becomes ["a"].
     */
    private fun strList(m: Map<String, Any?>, k: String): List<String> =
        MiniJson.arr(m[k]).mapNotNull { MiniJson.str(it)?.trim() }.filter { it.isNotEmpty() }

    /**
     * Missing string fields become "". declaration defaults to true only when its key is absent or
     * null.
     */
    fun profileFromMap(m: Map<String, Any?>): CvProfile = CvProfile(
        fullName = MiniJson.str(m["fullName"])?.trim().orEmpty(),
        jobTitle = MiniJson.str(m["jobTitle"])?.trim().orEmpty(),
        photoRel = MiniJson.str(m["photoRel"])?.trim().orEmpty(),
        nationality = MiniJson.str(m["nationality"])?.trim().orEmpty(),
        dateOfBirth = MiniJson.str(m["dateOfBirth"])?.trim().orEmpty(),
        location = MiniJson.str(m["location"])?.trim().orEmpty(),
        phone = MiniJson.str(m["phone"])?.trim().orEmpty(),
        email = MiniJson.str(m["email"])?.trim().orEmpty(),
        visaStatus = MiniJson.str(m["visaStatus"])?.trim().orEmpty(),
        languages = strList(m, "languages"),
        summary = MiniJson.str(m["summary"])?.trim().orEmpty(),
        experience = MiniJson.arr(m["experience"]).map { jv ->
            val x = MiniJson.obj(jv)
            // Each job keeps its array position, even when every field in it ends up blank.
            CvJob(
                role = MiniJson.str(x["role"])?.trim().orEmpty(),
                company = MiniJson.str(x["company"])?.trim().orEmpty(),
                location = MiniJson.str(x["location"])?.trim().orEmpty(),
                from = MiniJson.str(x["from"])?.trim().orEmpty(),
                to = MiniJson.str(x["to"])?.trim().orEmpty(),
                current = MiniJson.bool(x["current"]),
                bullets = strList(x, "bullets")
            )
        },
        education = MiniJson.arr(m["education"]).map { ev ->
            val x = MiniJson.obj(ev)
            CvEdu(
                qualification = MiniJson.str(x["qualification"])?.trim().orEmpty(),
                institution = MiniJson.str(x["institution"])?.trim().orEmpty(),
                year = MiniJson.str(x["year"])?.trim().orEmpty()
            )
        },
        certifications = strList(m, "certifications"),
        skills = strList(m, "skills"),
        drivingLicence = MiniJson.str(m["drivingLicence"])?.trim().orEmpty(),
        declaration = if (m["declaration"] != null) MiniJson.bool(m["declaration"]) else true
    )
}
