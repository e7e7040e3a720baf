package com.ralterel.app

/** What a scan of an ID card or passport yielded; blank where nothing was read. */
data class ScannedDoc(
    val number: String,
    val expiryIso: String,
    val nationalityIso3: String,
    val nationalityName: String,
) {
    fun isEmpty(): Boolean =
        number.isBlank() && expiryIso.isBlank() && nationalityIso3.isBlank() && nationalityName.isBlank()
}
