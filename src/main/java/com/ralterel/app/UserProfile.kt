/*
 * Holds a person's profile as mutable fields that default to empty strings and zero, and converts
 * it to and from string-keyed maps. toMap and toSyncMap write every field under its own property
 * name, and fromMap reads those same keys back through MiniJson. mergedWithSync combines a synced
 * copy with this instance's local file references. isBlank decides whether the profile holds any
 * data worth keeping. Because it is a data class with var fields, equality and copy cover all
 * thirty properties, and instances can also be changed in place.
 */
package com.ralterel.app

/**
 * Personal profile: identity, contact details, captured images and stored file references.
 */
data class UserProfile(
    // ── Identity ──
    var fullName: String = "",
    var designation: String = "",
    var company: String = "",
    var qualifications: String = "",
    var certifications: String = "",
    var skills: String = "",
    var dateOfBirth: String = "",
    var passport: String = "",
    var sex: String = "",
    // ── Residence / contact ──
    var nationality: String = "",      // country name
    var nationalityIso3: String = "",  // ISO-3166 alpha-3
    var idExpiry: String = "",
    var nationalId: String = "",
    var phone: String = "",
    var email: String = "",
    var profession: String = "",
    var achievements: String = "",
    var city: String = "",
    var country: String = "",
    // ── Captured images and verification state ──
    var selfieJpeg: String = "",
    var passportExpiry: String = "",
    var idPhotoJpeg: String = "",
    var passportPhotoJpeg: String = "",
    var phoneVerifiedAt: Long = 0,     // 0 = not yet verified
    var policyVersion: String = "",    // version of the privacy policy the holder accepted
    var policyAcceptedAt: Long = 0,    // 0 = not yet accepted
    // ── Relative file paths ──
    var photoRel: String = "",
    var logoRel: String = "",
    var cvFileRel: String = "",
    var cvFileName: String = ""
) {
    /**
     * True only when every field it checks is empty or whitespace-only and phoneVerifiedAt is 0;
     * the first non-blank value ends the && chain early. It checks 27 of the thirty properties and
     * skips policyVersion, policyAcceptedAt and cvFileName. So a profile whose only data is an
     * accepted policy, or a cvFileName without cvFileRel, still reports true. Example: fullName =
     * "  " with every other field at its default gives true, and any nonzero phoneVerifiedAt gives
     * false.
     */
    val isBlank: Boolean
        get() = fullName.isBlank() && designation.isBlank() && company.isBlank() &&
            qualifications.isBlank() && certifications.isBlank() && skills.isBlank() &&
            dateOfBirth.isBlank() && passport.isBlank() && sex.isBlank() &&
            nationality.isBlank() && nationalityIso3.isBlank() && idExpiry.isBlank() &&
            nationalId.isBlank() && phone.isBlank() && email.isBlank() && profession.isBlank() &&
            achievements.isBlank() && city.isBlank() && country.isBlank() &&
            selfieJpeg.isBlank() && passportExpiry.isBlank() && idPhotoJpeg.isBlank() &&
            passportPhotoJpeg.isBlank() && phoneVerifiedAt == 0L &&
            photoRel.isBlank() && logoRel.isBlank() && cvFileRel.isBlank()

    /**
     * Builds a LinkedHashMap, so iteration follows the declaration order of the properties. Each
     * key is the property's own name, and each value is the raw String or Long; blank and zero
     * values are kept, never dropped. fromMap reads exactly these keys, so renaming a key here
     * needs the matching change there.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "fullName" to fullName, "designation" to designation, "company" to company,
        "qualifications" to qualifications, "certifications" to certifications, "skills" to skills,
        "dateOfBirth" to dateOfBirth, "passport" to passport, "sex" to sex,
        "nationality" to nationality, "nationalityIso3" to nationalityIso3, "idExpiry" to idExpiry,
        "nationalId" to nationalId, "phone" to phone, "email" to email, "profession" to profession,
        "achievements" to achievements, "city" to city, "country" to country,
        "selfieJpeg" to selfieJpeg, "passportExpiry" to passportExpiry,
        "idPhotoJpeg" to idPhotoJpeg, "passportPhotoJpeg" to passportPhotoJpeg,
        "phoneVerifiedAt" to phoneVerifiedAt,
        "policyVersion" to policyVersion, "policyAcceptedAt" to policyAcceptedAt,
        "photoRel" to photoRel, "logoRel" to logoRel, "cvFileRel" to cvFileRel,
        "cvFileName" to cvFileName)

    /**
     * Produces the same thirty keys and values, in the same order, as toMap. The two maps are
     * written out separately, so a key change in one does not reach the other, and both must be
     * kept in step with fromMap by hand.
     */
    fun toSyncMap(): Map<String, Any> = linkedMapOf(
        "fullName" to fullName, "designation" to designation, "company" to company,
        "qualifications" to qualifications, "certifications" to certifications, "skills" to skills,
        "dateOfBirth" to dateOfBirth, "passport" to passport, "sex" to sex,
        "nationality" to nationality, "nationalityIso3" to nationalityIso3, "idExpiry" to idExpiry,
        "nationalId" to nationalId, "phone" to phone, "email" to email, "profession" to profession,
        "achievements" to achievements, "city" to city, "country" to country,
        "selfieJpeg" to selfieJpeg, "passportExpiry" to passportExpiry,
        "idPhotoJpeg" to idPhotoJpeg, "passportPhotoJpeg" to passportPhotoJpeg,
        "phoneVerifiedAt" to phoneVerifiedAt,
        "policyVersion" to policyVersion, "policyAcceptedAt" to policyAcceptedAt,
        "photoRel" to photoRel, "logoRel" to logoRel, "cvFileRel" to cvFileRel,
        "cvFileName" to cvFileName)

    // Takes the synced profile, but keeps this profile's file references wherever they are set.
    fun mergedWithSync(synced: UserProfile): UserProfile = synced.copy(
        // Prefer this profile's file references; fall back to the synced ones when blank.
        photoRel = this.photoRel.ifBlank { synced.photoRel },
        logoRel = this.logoRel.ifBlank { synced.logoRel },
        cvFileRel = this.cvFileRel.ifBlank { synced.cvFileRel },
        cvFileName = this.cvFileName.ifBlank { synced.cvFileName })

    companion object {
        // Rebuilds a profile from a map keyed like toMap's output. Each string field passes
        // through MiniJson.str and then orEmpty, so a null result becomes an empty string instead
        // of a failure. The two timestamps go through MiniJson.num and are converted with toLong.
        // Keys not named here are ignored.
        fun fromMap(m: Map<String, Any>): UserProfile = UserProfile(
            fullName = MiniJson.str(m["fullName"]).orEmpty(),
            designation = MiniJson.str(m["designation"]).orEmpty(),
            company = MiniJson.str(m["company"]).orEmpty(),
            qualifications = MiniJson.str(m["qualifications"]).orEmpty(),
            certifications = MiniJson.str(m["certifications"]).orEmpty(),
            skills = MiniJson.str(m["skills"]).orEmpty(),
            dateOfBirth = MiniJson.str(m["dateOfBirth"]).orEmpty(),
            passport = MiniJson.str(m["passport"]).orEmpty(),
            sex = MiniJson.str(m["sex"]).orEmpty(),
            nationality = MiniJson.str(m["nationality"]).orEmpty(),
            nationalityIso3 = MiniJson.str(m["nationalityIso3"]).orEmpty(),
            idExpiry = MiniJson.str(m["idExpiry"]).orEmpty(),
            nationalId = MiniJson.str(m["nationalId"]).orEmpty(),
            phone = MiniJson.str(m["phone"]).orEmpty(),
            email = MiniJson.str(m["email"]).orEmpty(),
            profession = MiniJson.str(m["profession"]).orEmpty(),
            achievements = MiniJson.str(m["achievements"]).orEmpty(),
            city = MiniJson.str(m["city"]).orEmpty(),
            country = MiniJson.str(m["country"]).orEmpty(),
            selfieJpeg = MiniJson.str(m["selfieJpeg"]).orEmpty(),
            passportExpiry = MiniJson.str(m["passportExpiry"]).orEmpty(),
            idPhotoJpeg = MiniJson.str(m["idPhotoJpeg"]).orEmpty(),
            passportPhotoJpeg = MiniJson.str(m["passportPhotoJpeg"]).orEmpty(),
            phoneVerifiedAt = MiniJson.num(m["phoneVerifiedAt"]).toLong(),
            policyVersion = MiniJson.str(m["policyVersion"]).orEmpty(),
            policyAcceptedAt = MiniJson.num(m["policyAcceptedAt"]).toLong(),
            photoRel = MiniJson.str(m["photoRel"]).orEmpty(),
            logoRel = MiniJson.str(m["logoRel"]).orEmpty(),
            cvFileRel = MiniJson.str(m["cvFileRel"]).orEmpty(),
            cvFileName = MiniJson.str(m["cvFileName"]).orEmpty())
    }
}
