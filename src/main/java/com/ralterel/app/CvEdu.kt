/*
 * Holds one education entry, which counts as blank only when all three fields are blank.
 */
package com.ralterel.app

data class CvEdu(
    var qualification: String = "",
    var institution: String = "",
    var year: String = ""
) { fun isBlank() = qualification.isBlank() && institution.isBlank() && year.isBlank() }
