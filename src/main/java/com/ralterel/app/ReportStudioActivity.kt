package com.ralterel.app

/**
 * Report Studio — the studio box for reports.
 */
class ReportStudioActivity : StudioBoxActivity() {
    /**
     * The only override: this box differs from its base by the "report" key.
     */
    override val studio = "report"
}
