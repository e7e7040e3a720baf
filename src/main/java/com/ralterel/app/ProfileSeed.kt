package com.ralterel.app

/** Builds an editable profile from a previously-built CV, using the "Name — Job Title"
 *  [preparedBy] string as a fallback for a missing name or designation.
 *
 *  It only READS the saved [CvProfile]; it never mutates the saved report.
 */
object ProfileSeed {

    fun from(cv: CvProfile?, preparedBy: String): UserProfile {
        val u = UserProfile()
        if (cv != null) {
            u.fullName = cv.fullName
            u.designation = cv.jobTitle
            u.dateOfBirth = cv.dateOfBirth
            // Blank entries are skipped, and so are blank fields inside an entry: "BSc", "",
            // "2019" gives "BSc — 2019".
            u.qualifications = cv.education
                .filter { !it.isBlank() }
                .joinToString("\n") { e ->
                    listOf(e.qualification, e.institution, e.year)
                        .filter { it.isNotBlank() }
                        .joinToString(" — ")
                }
            u.certifications = cv.certifications.joinToString("\n")
            u.skills = cv.skills.joinToString("\n")

            // The current (or first non-blank) job supplies the company, and the designation when the CV had none.
            val job = cv.experience.firstOrNull { it.current } ?: cv.experience.firstOrNull { !it.isBlank() }
            if (job != null) {
                if (u.designation.isBlank()) u.designation = job.role
                // Company is taken even when blank, overwriting nothing since u started empty.
                u.company = job.company
            }
        }
        // preparedBy is "Name — Job Title"; use it only as a fallback for missing fields.
        if (u.fullName.isBlank() || u.designation.isBlank()) {
            // Splits on an em dash or a plain hyphen: "Ann Lee — Inspector" gives "Ann Lee" and
            // "Inspector". Parts after the second are unused.
            val parts = preparedBy.split("—", "-").map { it.trim() }
            // A blank preparedBy splits to a single empty part, so fullName stays "".
            if (u.fullName.isBlank()) u.fullName = parts.getOrNull(0).orEmpty()
            if (u.designation.isBlank() && parts.size > 1) u.designation = parts[1]
        }
        return u
    }
}
