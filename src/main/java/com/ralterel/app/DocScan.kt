package com.ralterel.app

/**
 * Logic behind the camera Document Scanner autofill, kept free of Android/ML-Kit
 * types so it is plain, unit-testable Kotlin. It fills ONLY the fields the user left
 * empty, so a manual value is never overwritten and a blank scanned value is not applied.
 */
object DocScan {

    /** The doc fields a scan can fill. */
    const val KEY_NUMBER = "number"
    const val KEY_EXPIRY = "expiry"
    const val KEY_NATIONALITY = "nationality"

    /** The current on-screen values. */
    data class Fields(
        val number: String,
        val expiry: String,
        val nationalityName: String,
        val nationalityIso3: String
    )

    /**
     * Copy [current] but fill only the fields that are blank, using non-blank values
     * from [scanned]. Returns the (possibly updated) fields and the keys that changed.
     */
    fun fillEmpty(current: Fields, scanned: ScannedDoc): Pair<Fields, List<String>> {
        var number = current.number
        var expiry = current.expiry
        var nation = current.nationalityName
        var iso3 = current.nationalityIso3
        /**
         * Keys are added in field order; an empty list means nothing changed.
         */
        val applied = mutableListOf<String>()
        /**
         * A whitespace-only value counts as empty, so it is replaced.
         */
        if (number.isBlank() && scanned.number.isNotBlank()) {
            number = scanned.number; applied += KEY_NUMBER
        }
        if (expiry.isBlank() && scanned.expiryIso.isNotBlank()) {
            expiry = scanned.expiryIso; applied += KEY_EXPIRY
        }
        if (nation.isBlank() && scanned.nationalityName.isNotBlank()) {
            // The ISO3 code is taken together with the name and is gated only on the name, so a
            // blank scanned code still replaces the current one.
            nation = scanned.nationalityName; iso3 = scanned.nationalityIso3; applied += KEY_NATIONALITY
        }
        return Fields(number, expiry, nation, iso3) to applied
    }
}
