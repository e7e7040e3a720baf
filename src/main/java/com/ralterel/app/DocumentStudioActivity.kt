package com.ralterel.app

/** A fixed Document-studio box. */
class DocumentStudioActivity : StudioBoxActivity() {
    /**
     * Key naming which studio this box shows.
     */
    override val studio = "document"
}
