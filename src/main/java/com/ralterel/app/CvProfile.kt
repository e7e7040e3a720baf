package com.ralterel.app

/** A CV in structured form. */
data class CvProfile(
    var fullName: String = "",
    var jobTitle: String = "",          // the professional title shown under the name
    var photoRel: String = "",          // relative path to the profile photo
    var nationality: String = "",
    var dateOfBirth: String = "",
    var location: String = "",
    var phone: String = "",
    var email: String = "",
    var visaStatus: String = "",
    var languages: List<String> = emptyList(),
    var summary: String = "",
    var experience: List<CvJob> = emptyList(),
    var education: List<CvEdu> = emptyList(),
    var certifications: List<String> = emptyList(),
    var skills: List<String> = emptyList(),
    var drivingLicence: String = "",
    /** The closing declaration checkbox — defaults to checked. */
    var declaration: Boolean = true
) {
    /** True when nothing meaningful has been entered yet. */
    fun isBlank(): Boolean = fullName.isBlank() && jobTitle.isBlank() && summary.isBlank()
            && experience.all { it.isBlank() } && education.all { it.isBlank() }
            && skills.isEmpty() && certifications.isEmpty()

    /** One contact line: phone · email · location, skipping blank parts. */
    fun contactLine(): String = listOf(phone, email, location).filter { it.isNotBlank() }
        .joinToString("  ·  ")

    /**
     * Holds shared constants only; a CvProfile instance carries no declaration wording of its own.
     */
    companion object {
        // Saved profiles store only the declaration Boolean, not this sentence, so editing this
        // text changes the declaration wording for every existing CV.
        const val DECLARATION_TEXT =
            "I hereby declare that the information provided above is true and correct to the best of my knowledge and belief."
    }
}
