package com.ralterel.app

/** A report library filtered to kind=DOCUMENT. */
class DocumentVaultActivity : ReportLibraryActivity() {
    /**
     * Must match the report kind value this library filters on.
     */
    override val library = "DOCUMENT"
    override fun getNavParentClass() = DocumentStudioActivity::class.java   // Back goes up to the document studio
}
