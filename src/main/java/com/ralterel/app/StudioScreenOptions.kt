/*
 * Maps each document type to a Profile of switches. StudioFormActivity reads the profile to show
 * or hide its AI-write, speech, AI-format, attach and clear controls, and to list the output
 * formats. A type that is not named here, such as PRESENTATION or a report entry id, gets the
 * profile with every switch on. The risk assessment, plan, Magic Tool, JSA, method statement and
 * procedure each get their own mix.
 */
package com.ralterel.app

object StudioScreenOptions {

    /** Which optional controls and output formats the studio screen offers. */
    data class Profile(
        val aiWrite: Boolean,
        val speak: Boolean,
        val aiFormat: Boolean,
        val attachFormat: Boolean,
        val attachPhotos: Boolean,
        val clear: Boolean,
        /** Output formats offered. */
        val outputs: List<String>,
    )

    /**
     * OFFICE is the usual output list. Only plans and procedures use WORD_PDF, so the form offers
     * them Word or PDF, with the type's default format moved first when it is in the list.
     */
    private val OFFICE = listOf("docx", "xlsx", "pptx")
    private val WORD_PDF = listOf("docx", "pdf")

    /** Every optional control on. */
    val full = Profile(
        aiWrite = true, speak = true, aiFormat = true,
        attachFormat = true, attachPhotos = true, clear = true,
        outputs = OFFICE,
    )

    // Profile per document type; any other type gets [full].
    fun forDocument(docType: String): Profile = when (docType) {
        "RISK_ASSESSMENT" -> Profile(
            aiWrite = false, speak = false, aiFormat = true,
            attachFormat = true, attachPhotos = false, clear = false, outputs = OFFICE,
        )
        "HSE_PLAN" -> Profile(
            aiWrite = false, speak = false, aiFormat = false,
            attachFormat = true, attachPhotos = false, clear = false, outputs = WORD_PDF,
        )
        "UNIVERSAL_DOCUMENT" -> Profile(
            aiWrite = false, speak = true, aiFormat = false,
            attachFormat = true, attachPhotos = false, clear = false, outputs = OFFICE,
        )
        "JSA" -> Profile(
            aiWrite = false, speak = false, aiFormat = true,
            attachFormat = true, attachPhotos = true, clear = true, outputs = OFFICE,
        )
        "METHOD_STATEMENT" -> Profile(
            aiWrite = false, speak = false, aiFormat = true,
            attachFormat = true, attachPhotos = false, clear = false, outputs = OFFICE,
        )
        "PROCEDURE" -> Profile(
            aiWrite = true, speak = true, aiFormat = true,
            attachFormat = true, attachPhotos = false, clear = false, outputs = WORD_PDF,
        )
        else -> full
    }
}
