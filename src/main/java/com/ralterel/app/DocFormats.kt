/*
 * Lists the supported generation format codes and maps any raw input onto one of them, with docx
 * as the fallback.
 */
package com.ralterel.app

/** Supported document generation formats. */
object DocFormats {
    const val DOCX = "docx"
    const val XLSX = "xlsx"
    const val PPTX = "pptx"
    const val XLSM = "xlsm"
    const val PDF = "pdf"

    val ALL = listOf(DOCX, XLSX, PPTX, XLSM, PDF)

    /**
     * For example, " PDF " becomes "pdf", while null or an unlisted value becomes docx.
     */
    fun normalize(raw: String?): String {
        val clean = (raw ?: "").trim().lowercase()
        return if (clean in ALL) clean else DOCX
    }

    /**
     * Normalizes first, so label("XLSM") gives "Excel (.xlsm)".
     */
    fun label(format: String): String = when (normalize(format)) {
        DOCX -> "Word (.docx)"
        XLSX -> "Excel (.xlsx)"
        PPTX -> "PowerPoint (.pptx)"
        XLSM -> "Excel (.xlsm)"
        PDF -> "PDF (.pdf)"
        else -> "Word (.docx)"
    }
}
