package com.ralterel.app

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Naming, collision and copy helpers for generated report files.
 */
object ReportFiles {

    /**
     * Locale.US keeps the digits ASCII on any device. The pattern has no colons or slashes, so the
     * stamp is usable in file names.
     */
    private val stampFmt = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US)

    /** The stamp segment of an auto canonical name for [epochMs]. */
    fun stampOf(epochMs: Long): String = stampFmt.format(Date(epochMs))

    /** Keep letters, digits, `- _` and spaces; trim, then turn spaces into underscores. */
    fun sanitise(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim().replace(' ', '_')

    /**
     * Unrecognised types, including blank, are labelled "Scorecard".
     */
    private fun typeLabel(reportType: String): String = when (reportType) {
        "PDF" -> "Register"
        "WEEKLY_HSE" -> "WeeklyHSE"
        "SAFETY_OBS" -> "SafetyObservation"
        "MONTHLY_STATS" -> "MonthlyStats"
        "LEADERSHIP" -> "LeadershipTour"
        else -> "Scorecard"
    }

    /** Auto-generated display/file name. */
    fun displayName(reportType: String, projectName: String, stamp: String, ext: String): String {
        // "Site #4 (North)" becomes "Site_4_North". A name that sanitises to nothing falls back to
        // "project".
        val proj = sanitise(projectName).ifBlank { "project" }
        return "${typeLabel(reportType)}_${proj}_$stamp.$ext"
    }

    /**
     * A collision-free name within [existing]. If [name] is free it is returned unchanged;
     * otherwise `_2`, `_3`, … is appended before the extension until free.
     */
    fun unique(name: String, existing: Set<String>): String {
        if (name !in existing) return name
        // dot > 0 treats a leading-dot name such as ".env" as having no extension, so the suffix
        // goes at the end.
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 2
        // "a.pdf" taken gives "a_2.pdf", then "a_3.pdf" if that is taken too. This ends because
        // [existing] is finite.
        while ("${base}_$n$ext" in existing) n++
        return "${base}_$n$ext"
    }

    /**
     * The file name a rename produces: the sanitised new name (or the old stem if that
     * is blank) with the old extension, uniquified against [existing] minus [oldName].
     */
    fun renamedFileName(oldName: String, newDisplay: String, existing: Set<String>): String {
        val dot = oldName.lastIndexOf('.')
        // The old extension is always kept. Dots in the new name are removed by sanitise.
        val ext = if (dot > 0) oldName.substring(dot) else ""
        val oldStem = if (dot > 0) oldName.substring(0, dot) else oldName
        val stem = sanitise(newDisplay)
        // Removing oldName lets a rename to the same name keep it instead of gaining "_2".
        return unique("${stem.ifBlank { oldStem }}$ext", existing - oldName)
    }

    /**
     * Copy [src] into [dir] under a collision-free [displayName], creating [dir]
     * if needed. Returns the destination file.
     */
    fun copyInto(src: File, dir: File, displayName: String): File {
        dir.mkdirs()
        // A null listing, meaning the directory is missing or unreadable, counts as no clashes.
        val dest = File(dir, unique(displayName, dir.list()?.toSet() ?: emptySet()))
        // If a file appears between listing and copying, copyTo throws rather than overwriting it.
        src.copyTo(dest, overwrite = false)
        return dest
    }

    /**
     * A name for a staged copy opened in a viewer: the original stem, an `_open_`
     * marker, a timestamp and [randomSuffix], keeping [originalName]'s extension.
     */
    fun openStageName(originalName: String, nowMs: Long, randomSuffix: Int): String {
        val dot = originalName.lastIndexOf('.')
        val stem = if (dot > 0) originalName.substring(0, dot) else originalName
        val ext = if (dot > 0) originalName.substring(dot) else ""
        // "Report.pdf" with suffix 42 becomes "Report_open_<stamp>_42.pdf". pruneStaged relies on
        // the "_open_" marker.
        return "${stem}_open_${stampOf(nowMs)}_$randomSuffix$ext"
    }

    /**
     * Stage [src] into [stageDir] under a fresh [openStageName], never clobbering an
     * existing staged file. Returns the staged file, or null if [src] is not a file
     * or the copy fails.
     */
    fun stageForOpen(src: File, stageDir: File, nowMs: Long, randomSuffix: Int): File? =
        runCatching {
            // runCatching is inline, so this returns null from stageForOpen itself.
            if (!src.isFile) return null
            stageDir.mkdirs()
            val dest = File(
                stageDir,
                unique(openStageName(src.name, nowMs, randomSuffix), stageDir.list()?.toSet() ?: emptySet()),
            )
            // A failed copy throws here and surfaces as null.
            src.copyTo(dest, overwrite = false)
            dest
        }.getOrNull()

    /**
     * Delete staged copies in [stageDir] older than [maxAgeMs]. Only files carrying the
     * `_open_` marker are candidates. Best-effort: failures are ignored.
     */
    fun pruneStaged(stageDir: File, nowMs: Long, maxAgeMs: Long) {
        // A missing or unreadable directory leaves nothing to prune.
        val files = stageDir.listFiles() ?: return
        for (f in files) {
            if (!f.name.contains("_open_")) continue
            // The comparison is strict, so a file exactly maxAgeMs old is kept. lastModified()
            // returns 0 on error, so such files count as old.
            if (nowMs - f.lastModified() > maxAgeMs) runCatching { f.delete() }
        }
    }
}
