package com.ralterel.app

/**
 * Bridges the free-form [UserProfile] into a [CvProfile] so the editable CV template can pre-fill,
 * and finds the most recently Built CV to suggest as a one-tap share.
 */
object ProfileCv {

    /** Pre-fills an editable [CvProfile] from the user's existing profile. */
    fun toCvProfile(p: UserProfile): CvProfile {
        // Current job: freeform designation + company maps to a single experience row marked as current.
        // Skipped only when both designation and company are blank.
        val experience = if (p.designation.isBlank() && p.company.isBlank()) emptyList() else listOf(
            CvJob(
                role = p.designation,
                company = p.company,
                current = true,
            ),
        )
        // One education row per non-blank line; blank qualifications give an empty list.
        val education = ProfileBits.lines(p.qualifications).map { line ->
            CvEdu(qualification = line)
        }
        // The designation fills both jobTitle and the role of the single current-job row;
        // photoPath carries photoRel unchanged.
        return CvProfile(
            fullName = p.fullName,
            jobTitle = p.designation,
            photoRel = p.photoRel,
            dateOfBirth = p.dateOfBirth,
            experience = experience,
            education = education,
            certifications = ProfileBits.lines(p.certifications),
            skills = ProfileBits.lines(p.skills),
        )
    }

    /** The most recently Built CV (latest generatedAt), if any — used to suggest one-tap sharing. */
    fun latestBuiltCv(store: Store): GeneratedReport? =
        store.reports.filter { it.reportType == "DOCUMENT" && it.docType == "CV" }.maxByOrNull { it.generatedAt }

}
