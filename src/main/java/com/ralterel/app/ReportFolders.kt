package com.ralterel.app

import androidx.annotation.StringRes

/**
 * Per-report folder routing. Maps a saved report to the folder it belongs to
 * (by [GeneratedReport.reportType]) plus the folder's title/empty-state resources,
 * so [ReportFolderActivity] can render any folder generically off an extra.
 */
object ReportFolders {

    /** Folder ids paired to a [ReportTypes]/[GeneratedReport.reportType] constant. */
    val FOLDERS = listOf(
        ReportTypes.WEEKLY_HSE,
        ReportTypes.MONTHLY_STATS,
        ReportTypes.LEADERSHIP,
        ReportTypes.SAFETY_OBS,
    )

    /** Summary folders: the weekly HSE and monthly statistics reports.
     *  (SCORECARD is not one of them.) */
    fun isSummaryFolder(folder: String) =
        folder == ReportTypes.WEEKLY_HSE || folder == ReportTypes.MONTHLY_STATS

    /**
     * Null and SCORECARD both give false, because SCORECARD is not in FOLDERS.
     */
    fun isFolder(folder: String?) = folder in FOLDERS

    @StringRes
    fun titleRes(folder: String): Int = when (folder) {
        ReportTypes.WEEKLY_HSE -> R.string.folder_weekly_hse
        ReportTypes.MONTHLY_STATS -> R.string.folder_monthly_stats
        ReportTypes.LEADERSHIP -> R.string.folder_leadership
        ReportTypes.SAFETY_OBS -> R.string.folder_safety_obs
        else -> R.string.folder_scorecard
    }

    @StringRes
    fun emptyRes(folder: String): Int = when (folder) {
        ReportTypes.WEEKLY_HSE -> R.string.folder_empty_weekly_hse
        ReportTypes.MONTHLY_STATS -> R.string.folder_empty_monthly_stats
        ReportTypes.LEADERSHIP -> R.string.folder_empty_leadership
        ReportTypes.SAFETY_OBS -> R.string.folder_empty_safety_obs
        else -> R.string.folder_empty_scorecard
    }

    /** The folder [report] belongs to, or null if none applies. */
    fun folderOf(report: com.ralterel.app.GeneratedReport): String? =
        when (report.reportType) {
            ReportTypes.WEEKLY_HSE -> ReportTypes.WEEKLY_HSE
            ReportTypes.MONTHLY_STATS -> ReportTypes.MONTHLY_STATS
            ReportTypes.LEADERSHIP -> ReportTypes.LEADERSHIP
            ReportTypes.SAFETY_OBS -> ReportTypes.SAFETY_OBS
            // SCORECARD reports get a folder here even though SCORECARD is not in FOLDERS, so
            // isFolder(folderOf(r)) can be false for a non-null result.
            ReportTypes.SCORECARD -> ReportTypes.SCORECARD
            else -> null
        }

    /** Subdirectory a report type's files live in — "leadership" for leadership
     *  reports, "scorecard" for scorecards, null for everything else. */
    fun subdirFor(reportType: String): String? = when (reportType) {
        ReportTypes.LEADERSHIP -> "leadership"
        ReportTypes.SCORECARD -> "scorecard"
        else -> null
    }

    /** The report's [GeneratedReport.folderId] when set; otherwise falls back to a
     *  report-type → folder-id mapping, or an empty string when no type matches. */
    fun effectiveFolderId(report: com.ralterel.app.GeneratedReport): String {
        // A non-blank folderId wins over the type; a blank or whitespace-only one falls through to
        // the type mapping.
        if (report.folderId.isNotBlank()) return report.folderId
        return when (report.reportType) {
            ReportTypes.WEEKLY_HSE -> ReportTypes.WEEKLY_HSE
            ReportTypes.MONTHLY_STATS -> ReportTypes.MONTHLY_STATS
            ReportTypes.LEADERSHIP -> ReportTypes.LEADERSHIP
            ReportTypes.SAFETY_OBS -> ReportTypes.SAFETY_OBS
            ReportTypes.SCORECARD -> ReportTypes.SCORECARD
            else -> ""
        }
    }

    /** Fixed per-user default folder. */
    const val DEFAULT_ID = "my-reports"
    const val DEFAULT_NAME = "My Reports"
}
