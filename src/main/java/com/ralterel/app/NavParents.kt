package com.ralterel.app

/**
 * Hierarchical back navigation map: each sub-activity has a declared parent screen.
 */
object NavParents {

    private fun n(simple: String) = "com.ralterel.app.$simple"

    // Dynamic-parent folder screens (origin passed via intent extra).
    const val EXTRA_ORIGIN = "nav_origin"
    const val ORIGIN_CORNER = "corner"
    const val ORIGIN_GENERATE = "generate"
    const val ORIGIN_LIBRARY = "library"

    val PARENT_OF: Map<String, String> = mapOf(
        n("NoiseActivity") to n("SiteToolsActivity"),
        n("WindActivity") to n("SiteToolsActivity"),
        n("LuxActivity") to n("SiteToolsActivity"),
        n("SiteMeasureActivity") to n("SiteToolsActivity"),
        n("CalcActivity") to n("CalcListActivity"),
        n("ReportFolderActivity") to n("ReportStudioActivity"), // default; overridden by origin
        n("UserFolderActivity") to n("ReportStudioActivity"),
        n("ReportLibraryActivity") to n("ReportStudioActivity"),
        n("DocumentVaultActivity") to n("DocumentStudioActivity"),
        n("PdfEditorActivity") to n("DocumentsHubActivity"),
        n("ScanActivity") to n("DocumentsHubActivity"),
        n("ScanAdjustActivity") to n("DocumentsHubActivity"),
        n("KnowledgeFolderActivity") to n("KnowledgeActivity"),
        n("SupportFolderActivity") to n("SupportHubActivity"),
        n("ScaffoldEntryActivity") to n("ScaffoldActivity"),
        n("ObsDetailActivity") to n("ObsListActivity")
    )

    fun folderParentName(origin: String?): String =
        if (origin == ORIGIN_LIBRARY) n("ReportLibraryActivity") else n("ReportStudioActivity")

    fun parentOf(activityName: String): String? = PARENT_OF[activityName]

    fun decide(belowNearestFirst: List<String>, parent: String?): NavBackAction {
        if (parent == null) return NavBackAction.POP // unknown screen -> never strand
        if (belowNearestFirst.firstOrNull() == parent) return NavBackAction.POP
        return if (belowNearestFirst.contains(parent)) NavBackAction.CLEAR_TO_PARENT
        else NavBackAction.INSERT_PARENT
    }

    // Top-level sections.
    const val SECTION_KNOWLEDGE = "KNOWLEDGE"
    const val SECTION_SUPPORT = "SUPPORT"
    const val SECTION_SCANEDIT = "SCANEDIT"
    const val SECTION_TOOLS = "TOOLS"
    const val SECTION_SCAFFOLD = "SCAFFOLD"
    const val SECTION_OBS = ""

    // Section owning a screen class, or null if it belongs to none.
    fun sectionOfClass(className: String): String? = when (className) {
        n("ReportLibraryActivity"), n("ReportStudioActivity"), n("ReportFolderActivity") -> "REPORT"
        n("DocumentVaultActivity"), n("DocumentStudioActivity"), n("DocLibraryActivity") -> "DOCUMENT"
        n("DocumentsHubActivity") -> SECTION_SCANEDIT
        n("KnowledgeActivity"), n("KnowledgeFolderActivity") -> SECTION_KNOWLEDGE
        n("SupportHubActivity"), n("SupportFolderActivity") -> SECTION_SUPPORT
        n("SiteToolsActivity"), n("CalcListActivity") -> SECTION_TOOLS
        n("ScaffoldActivity") -> SECTION_SCAFFOLD
        n("ObsListActivity") -> SECTION_OBS
        else -> null
    }

    enum class SectionBackAction {
        POP,
        CLEAR_TO_PARENT,
        INSERT_PARENT,
        EXIT_TO_HOME,
    }

    /** belowNearestFirst = stack under this activity; parent = declared parent. */
    fun decideSection(
        belowNearestFirst: List<String>,
        parent: String?,
        ownSection: String?
    ): SectionBackAction {
        val below = belowNearestFirst.firstOrNull()
        // Screen outside any section: the plain parent rule.
        if (ownSection == null) return when (decide(belowNearestFirst, parent)) {
            NavBackAction.POP -> SectionBackAction.POP
            NavBackAction.CLEAR_TO_PARENT -> SectionBackAction.CLEAR_TO_PARENT
            NavBackAction.INSERT_PARENT -> SectionBackAction.INSERT_PARENT
        }
        // Nothing below: insert the parent if there is one.
        if (below == null) return if (parent != null) SectionBackAction.INSERT_PARENT else SectionBackAction.POP
        val belowSection = sectionOfClass(below)
        return when {
            // Stays inside one section -> normal stack pop.
            belowSection == null || belowSection == ownSection -> SectionBackAction.POP
            // Would step into another section -> home instead.
            else -> SectionBackAction.EXIT_TO_HOME
        }
    }
}
