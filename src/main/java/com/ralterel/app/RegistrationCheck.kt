package com.ralterel.app

import java.time.LocalDate

/**
 * Decides whether a user profile is complete enough to register.
 */
object RegistrationCheck {

    /** Nothing of the document was entered. */
    const val DOC_NONE = "none"

    /** Something was entered but the set does not validate. */
    const val DOC_PARTIAL = "partial"

    /** Every field of the document set is filled and valid. */
    const val DOC_COMPLETE = "complete"

    /** Any ID field has content. */
    fun idStarted(p: UserProfile): Boolean =
        p.nationalId.isNotBlank() || p.idExpiry.isNotBlank() || p.idPhotoJpeg.isNotBlank()

    /** Every ID field is filled and valid, photo included. */
    fun idComplete(p: UserProfile, todayIso: String): Boolean =
        IdValidation.nationalIdError(p.nationalId) == null &&
            IdValidation.idExpiryError(p.idExpiry, todayIso) == null &&
            p.idPhotoJpeg.isNotBlank()

    /** Any passport field has content. */
    fun passportStarted(p: UserProfile): Boolean =
        p.passport.isNotBlank() || p.passportExpiry.isNotBlank() || p.passportPhotoJpeg.isNotBlank()

    /** Every passport field is filled and valid, photo included. */
    fun passportComplete(p: UserProfile, todayIso: String): Boolean =
        IdValidation.passportError(p.passport) == null &&
            IdValidation.passportExpiryError(p.passportExpiry, todayIso) == null &&
            p.passportPhotoJpeg.isNotBlank()

    /** State of the ID section. */
    fun idDocState(p: UserProfile, todayIso: String): String = when {
        // Completeness must be tested before started: a complete set is also started, so the
        // reverse order would never yield DOC_COMPLETE.
        idComplete(p, todayIso) -> DOC_COMPLETE
        idStarted(p) -> DOC_PARTIAL
        else -> DOC_NONE
    }

    /** State of the passport section. */
    fun passportDocState(p: UserProfile, todayIso: String): String = when {
        // Same order as the ID section, for the same reason.
        passportComplete(p, todayIso) -> DOC_COMPLETE
        passportStarted(p) -> DOC_PARTIAL
        else -> DOC_NONE
    }

    /**
     * One complete valid document set is enough, and one is required:
     * ID and passport are interchangeable.
     */
    fun documentsComplete(p: UserProfile, todayIso: String): Boolean =
        idComplete(p, todayIso) || passportComplete(p, todayIso)

    /**
     * The field keys a user still has to provide or correct: blank
     * name/sex, no document at all, the invalid or photo-less fields of a
     * started document, a blank or unverified phone, and blank email,
     * profession, city, country or selfie.
     */
    fun missing(p: UserProfile, todayIso: String): List<String> {
        // Keys are added in a fixed order, so the same profile and date give the same list; it is
        // empty when nothing is missing.
        val out = mutableListOf<String>()
        if (p.fullName.isBlank()) out.add("fullName")
        if (p.sex.isBlank()) out.add("sex")
        // One complete set is enough, so a half-filled other document adds no keys. For example, a
        // complete passport plus a bad national id yields no document keys at all.
        if (!documentsComplete(p, todayIso)) {
            // Whitespace-only fields count as not started, so such a profile gets the single
            // "document" key.
            if (!idStarted(p) && !passportStarted(p)) {
                out.add("document")
            } else {
                // Only the sides the user actually started are flagged.
                if (idStarted(p)) {
                    if (IdValidation.nationalIdError(p.nationalId) != null) out.add("nationalId")
                    if (IdValidation.idExpiryError(p.idExpiry, todayIso) != null) out.add("idExpiry")
                    if (p.idPhotoJpeg.isBlank()) out.add("idPhoto")
                }
                // When both documents are started and neither is complete, the faults of both
                // sides are listed together.
                if (passportStarted(p)) {
                    if (IdValidation.passportError(p.passport) != null) out.add("passport")
                    if (IdValidation.passportExpiryError(p.passportExpiry, todayIso) != null) out.add("passportExpiry")
                    if (p.passportPhotoJpeg.isBlank()) out.add("passportPhoto")
                }
            }
        }
        // A blank phone yields only "phone", never "phoneVerified" as well; a verification time of
        // zero or below counts as unverified.
        if (p.phone.isBlank()) {
            out.add("phone")
        } else if (p.phoneVerifiedAt <= 0L) {
            // Entered but never verified.
            out.add("phoneVerified")
        }
        if (p.email.isBlank()) out.add("email")
        if (p.profession.isBlank()) out.add("profession")
        if (p.city.isBlank()) out.add("city")
        if (p.country.isBlank()) out.add("country")
        if (p.selfieJpeg.isBlank()) out.add("selfie")
        return out
    }

    /** [missing] against today's date. */
    fun missing(p: UserProfile): List<String> = missing(p, LocalDate.now().toString())

    /** The current policy version (1.3) was accepted. */
    fun policyAccepted(p: UserProfile): Boolean =
        p.policyVersion == "1.3" && p.policyAcceptedAt > 0L

    /** Nothing is missing and the current policy was accepted. */
    fun isComplete(p: UserProfile, todayIso: String): Boolean =
        missing(p, todayIso).isEmpty() && policyAccepted(p)

    /** [isComplete] against today's date. */
    fun isComplete(p: UserProfile): Boolean =
        missing(p).isEmpty() && policyAccepted(p)
}
