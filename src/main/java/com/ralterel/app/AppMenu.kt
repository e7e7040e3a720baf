/*
 * AppMenu builds the grouped rows of the menu panel and turns a tapped row id back into a screen
 * launch. panelSections resolves every label through the Activity's string resources and returns
 * six PanelSections. Each PanelEntry id is either a fixed ID_ constant or a computed one:
 * ID_DOC_BASE plus an index into DOC_ITEMS, or ID_HF_BASE plus an index into
 * HouseRoutes.MENU_FORMAT_IDS. handle() maps the id back through the same lists, so their order
 * must match between building and dispatch. Several branches first call hasProject, which shows a
 * toast and blocks the launch when no project is active.
 */
package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.widget.Toast

/** Central menu: panel page taxonomy and dispatch of menu item ids. */
object AppMenu {

    // Top-level
    const val ID_OBSERVATIONS = 1
    const val ID_INSPECTIONS = 2
    const val ID_INCIDENT = 3
    const val ID_INVESTIGATION = 4
    const val ID_DRILL = 5
    const val ID_CAMPAIGN = 6
    const val ID_PRESENTATIONS = 7
    const val ID_DOCUMENTS = 8
    const val ID_STANDARDS = 9
    const val ID_CALCULATORS = 10
    const val ID_MANHOURS = 11
    const val ID_FORMATS = 12
    const val ID_SETTINGS = 13
    const val ID_ABOUT = 14
    const val ID_GUIDED = 15
    const val ID_REPORTS_LIB = 16
    const val ID_HOUSE_FORMATS = 17
    const val ID_HF_HUB_ENTRY = 18
    const val ID_HOUSE_SUBMENU = 19
    const val ID_CV = 20
    /**
     * Fixed ids are not in numeric order, so check for clashes when adding one. Each must be
     * unique and stay below ID_DOC_BASE (100). handle() tests fixed ids before the computed
     * ranges, so a clash would send the row to the wrong branch.
     */
    const val ID_DEVICES = 32
    const val ID_ACCOUNT = 21
    const val ID_SIGNOUT = 22
    const val ID_SYNC_STATUS = 23
    const val ID_SYNC_NOW = 24
    const val ID_FOLDER_SCORECARD = 25
    const val ID_FOLDER_TOUR = 26
    const val ID_SCAFFOLDING = 27
    const val ID_PROFILE = 28
    const val ID_PLANNER = 29
    const val ID_COMPANION = 30
    const val ID_PHOTO_GALLERY = 31
    const val ID_LUX = 34
    const val ID_MEASURE_HEIGHT = 35
    const val ID_MEASURE_DEPTH = 36
    const val ID_MEASURE_CHECK = 37
    const val ID_NOISE = 38
    const val ID_WIND = 33
    const val ID_LIFTING = 39
    const val ID_DOCS_BOX = 40
    const val ID_PDF_EDITOR = 41
    const val ID_SCANNER = 42
    const val ID_CRANE = 43
    const val ID_FIRE = 44
    const val ID_CONFINED = 45
    const val ID_SUPPORT = 46
    const val ID_STUDIO_REPORT = 47
    const val ID_STUDIO_DOCUMENT = 48
    const val ID_VAULT = 49
    const val ID_KNOWLEDGE_CORNER = 50

    // Document quick items (base id + index)
    const val ID_DOC_BASE = 100

    // House format submenu (base id + index into HouseRoutes.MENU_FORMAT_IDS)
    const val ID_HF_BASE = 300

    /**
     * Panel page order: item id -> display order (lower = earlier).
     */
    val PANEL_ORDER: List<Pair<Int, Int>> = listOf(
        ID_ACCOUNT to 0, ID_SIGNOUT to 1, ID_PROFILE to 2,
        ID_OBSERVATIONS to 3, ID_GUIDED to 5, ID_INSPECTIONS to 6, ID_INCIDENT to 7,
        ID_INVESTIGATION to 8, ID_DRILL to 9, ID_CAMPAIGN to 10, ID_PRESENTATIONS to 11,
        ID_DOCUMENTS to 12, ID_HOUSE_FORMATS to 13, ID_CV to 14,
        ID_STANDARDS to 15, ID_SCAFFOLDING to 16, ID_CALCULATORS to 17,
        ID_WIND to 18, ID_LUX to 19, ID_MEASURE_HEIGHT to 20, ID_MEASURE_DEPTH to 21,
        ID_MEASURE_CHECK to 22, ID_NOISE to 23, ID_LIFTING to 24, ID_MANHOURS to 25, ID_FORMATS to 26,
        ID_FOLDER_SCORECARD to 27, ID_FOLDER_TOUR to 28, ID_REPORTS_LIB to 29, ID_PLANNER to 30, ID_COMPANION to 31,
        ID_DOCS_BOX to 32, ID_PDF_EDITOR to 33, ID_SCANNER to 34, ID_CRANE to 35, ID_FIRE to 36, ID_CONFINED to 37, ID_KNOWLEDGE_CORNER to 38, ID_SUPPORT to 39,
        ID_STUDIO_REPORT to 40, ID_STUDIO_DOCUMENT to 41,
        ID_VAULT to 42, ID_SETTINGS to 43, ID_ABOUT to 44, ID_DEVICES to 45,
        ID_SYNC_STATUS to 46, ID_SYNC_NOW to 47
    )

    /**
     * Only the string resource (first) is read here. A row's position becomes its id, so "Plans"
     * at index 3 gets 100 + 3 = 103. handle() uses that resource as the key into
     * StudioFormActivity.QUICK.
     */
    private val DOC_ITEMS = listOf(
        R.string.doc_rams to "RAMS", R.string.doc_jsa to "JSA", R.string.doc_tbt to "TBT",
        R.string.doc_plans to "Plans", R.string.doc_procedures to "Procedures",
        R.string.doc_inductions to "Inductions", R.string.doc_trainings to "Trainings"
    )
    /**
     * The four drawables are cycled by index modulo 4. For example, "Inductions" at index 5 gets 5
     * % 4 = 1, the green art.
     */
    private val DOC_ART = listOf(R.drawable.art_doc_blue, R.drawable.art_doc_green, R.drawable.art_doc_orange, R.drawable.art_doc_purple)

    /**
     * Returns null both when AuthService throws and when it reports no email.
     */
    fun accountEmail(): String? = runCatching { AuthService.currentEmail() }.getOrNull()

    /** Sync status line; empty when it can't be read. */
    fun syncStatus(activity: Activity): String =
        runCatching { SyncService.statusText(activity) }.getOrDefault("")

    // --- panel page taxonomy (grouped rows; labels resolved in the active language) ---
    data class PanelEntry(val id: Int, val label: String, val art: Int)
    /**
     * The title and entries are shown in list order. Labels are already resolved strings, so a
     * language change needs a fresh panelSections call.
     */
    data class PanelSection(val title: String, val entries: List<PanelEntry>)

    /**
     * Calls getString at build time, so labels follow the Activity's current locale.
     */
    private fun e(activity: Activity, id: Int, res: Int, art: Int) =
        PanelEntry(id, activity.getString(res), art)

    /**
     * Builds a new list on every call. Label lookups and the admin check run again each time, so
     * callers should rebuild after sign-in or a language change.
     */
    fun panelSections(activity: Activity): List<PanelSection> {
        // Every id in this section has a fixed branch in handle(). Most of these branches open
        // House Report Studio forms through openHouse.
        val workEntries = listOf(
            e(activity, ID_OBSERVATIONS, R.string.menu_observations, R.drawable.art_observations),
            e(activity, ID_GUIDED, R.string.menu_guided, R.drawable.art_guided),
            e(activity, ID_INSPECTIONS, R.string.menu_inspections, R.drawable.art_inspections),
            e(activity, ID_INCIDENT, R.string.menu_incident_report, R.drawable.art_incidents),
            e(activity, ID_INVESTIGATION, R.string.menu_investigation, R.drawable.art_investigation),
            e(activity, ID_DRILL, R.string.menu_drill_report, R.drawable.art_drills),
            e(activity, ID_CAMPAIGN, R.string.menu_campaign_report, R.drawable.art_campaigns),
            e(activity, ID_PRESENTATIONS, R.string.menu_presentations, R.drawable.art_presentations)
        )
        // The top row reuses ID_HOUSE_FORMATS and opens the whole Report Studio hub. The quick
        // items after it go straight to one template.
        val docEntries = mutableListOf(
            // Top-level entry always routes to the full hub; quick items jump one level deeper.
            e(activity, ID_HOUSE_FORMATS, R.string.studio_report_title, R.drawable.art_house)
        )
        // With seven DOC_ITEMS this yields ids 100 to 106. Only the resource half of each pair is
        // destructured.
        DOC_ITEMS.forEachIndexed { i, (res, _) -> docEntries.add(PanelEntry(ID_DOC_BASE + i, activity.getString(res), DOC_ART[i % DOC_ART.size])) }
        // CV is appended after the quick items, so it always ends the documents section.
        docEntries.add(e(activity, ID_CV, R.string.menu_cv, R.drawable.art_cv))

        // House Report Studio submenu: one row for the hub, one row per MENU_FORMAT_IDS shortcut.
        val houseEntries = mutableListOf(
            PanelEntry(ID_HF_HUB_ENTRY, activity.getString(R.string.studio_report_title) + " — " + activity.getString(R.string.house_hub_all), R.drawable.art_house)
        )
        // A row is added only when HouseFormats.byId finds the format. The id still uses the index
        // into MENU_FORMAT_IDS, not the row's position. If index 1 is not found, the rows get 300
        // and 302, and handle() still maps 302 back to MENU_FORMAT_IDS[2].
        HouseRoutes.MENU_FORMAT_IDS.forEachIndexed { i, fid ->
            HouseFormats.byId(fid)?.let { f ->
                houseEntries.add(PanelEntry(ID_HF_BASE + i, f.title, DOC_ART[i % DOC_ART.size]))
            }
        }

        // These rows are a mix: some need a project, some pass extras (folder type, knowledge
        // section), and others open a screen directly.
        val reportEntries = listOf(
            e(activity, ID_MANHOURS, R.string.menu_manhours_log, R.drawable.art_manhours),
            e(activity, ID_FORMATS, R.string.menu_report_formats, R.drawable.art_documents),
            e(activity, ID_FOLDER_SCORECARD, R.string.folder_weekly_hse, R.drawable.art_scorecard),
            e(activity, ID_FOLDER_TOUR, R.string.folder_monthly_stats, R.drawable.art_leadership),
            e(activity, ID_REPORTS_LIB, R.string.lib_title, R.drawable.art_reports),
            e(activity, ID_STUDIO_REPORT, R.string.studio_report_title, R.drawable.art_reports),
            e(activity, ID_STUDIO_DOCUMENT, R.string.studio_document_title, R.drawable.art_documents),
            e(activity, ID_VAULT, R.string.studio_vault_title, R.drawable.art_doc_green),
            e(activity, ID_DOCS_BOX, R.string.docbox_title, R.drawable.art_documents),
            e(activity, ID_SUPPORT, R.string.sup_title, R.drawable.art_doc_green),
            e(activity, ID_PDF_EDITOR, R.string.doc_open_pdf_editor, R.drawable.art_doc_blue),
            e(activity, ID_SCANNER, R.string.doc_scan, R.drawable.art_doc_orange),
            e(activity, ID_KNOWLEDGE_CORNER, R.string.knowledge_corner_title, R.drawable.art_standards),
            e(activity, ID_CRANE, R.string.know_crane_title, R.drawable.art_lifting),
            e(activity, ID_FIRE, R.string.know_fire_title, R.drawable.art_drills),
            e(activity, ID_CONFINED, R.string.know_confined_title, R.drawable.art_excavation),
            e(activity, ID_PLANNER, R.string.plan_title, R.drawable.art_assistant),
            e(activity, ID_COMPANION, R.string.comp_title, R.drawable.art_companion)
        )

        // ID_CALCULATORS and ID_LIFTING show as separate rows, but handle() opens the same
        // calculator list for both.
        val toolEntries = listOf(
            e(activity, ID_STANDARDS, R.string.menu_standards_qa, R.drawable.art_standards),
            e(activity, ID_SCAFFOLDING, R.string.menu_scaffolding, R.drawable.art_scaffolding),
            e(activity, ID_CALCULATORS, R.string.menu_calculators, R.drawable.art_calculators),
            e(activity, ID_WIND, R.string.menu_live_wind, R.drawable.art_wind),
            e(activity, ID_LUX, R.string.menu_lux_meter, R.drawable.art_lux),
            e(activity, ID_MEASURE_HEIGHT, R.string.menu_scaffold_height, R.drawable.art_scaffold_height),
            e(activity, ID_MEASURE_DEPTH, R.string.menu_excavation_depth, R.drawable.art_excavation),
            e(activity, ID_MEASURE_CHECK, R.string.menu_scaffold_check, R.drawable.art_scaffold_check),
            e(activity, ID_NOISE, R.string.menu_noise_meter, R.drawable.art_noise),
            e(activity, ID_LIFTING, R.string.menu_lifting_calculator, R.drawable.art_lifting)
        )
        // Profile always comes first. The other account rows follow in the order they are appended
        // below.
        val accountEntries = mutableListOf(e(activity, ID_PROFILE, R.string.menu_profile, R.drawable.art_profile))
        // The registered-devices entry is only listed for admins.
        if (runCatching { AccountService.isCurrentAdmin() }.getOrDefault(false))
            // If AccountService throws, the admin check treats the user as a non-admin. handle()
            // does not repeat this check for ID_DEVICES.
            accountEntries.add(e(activity, ID_DEVICES, R.string.menu_devices, R.drawable.art_devices))
        // Settings, About, Sync now and Sign out come after the optional Devices row, with Sign
        // out always last.
        accountEntries.add(e(activity, ID_SETTINGS, R.string.menu_settings, R.drawable.art_settings))
        accountEntries.add(e(activity, ID_ABOUT, R.string.menu_about, R.drawable.art_about))
        accountEntries.add(e(activity, ID_SYNC_NOW, R.string.menu_sync_now, R.drawable.art_sync))
        accountEntries.add(e(activity, ID_SIGNOUT, R.string.menu_sign_out, R.drawable.art_signout))
        // Sections come out in this fixed order. The House section title reuses the studio report
        // title string.
        return listOf(
            PanelSection(activity.getString(R.string.panel_sec_work), workEntries),
            PanelSection(activity.getString(R.string.menu_documents), docEntries),
            PanelSection(activity.getString(R.string.studio_report_title), houseEntries),
            PanelSection(activity.getString(R.string.panel_sec_reports), reportEntries),
            PanelSection(activity.getString(R.string.panel_sec_tools), toolEntries),
            PanelSection(activity.getString(R.string.panel_sec_account), accountEntries)
        )
    }

    /**
     * Launch the House flow for a section's Dest. Does nothing unless a project is active;
     * unknown or missing destinations are ignored.
     */
    fun openHouse(activity: Activity, dest: HouseRoutes.Dest?) {
        // The project check runs before the destination is looked at. With no project the user
        // sees the toast even when dest is null.
        if (!hasProject(activity)) return
        // Section and Hub are matched by type, and Section carries the formatId sent as
        // form_category_id. The other destinations are compared as single values. A null or
        // unlisted destination falls to the else branch and does nothing.
        when (dest) {
            is HouseRoutes.Dest.Section -> activity.startActivity(
                Intent(activity, StudioFormActivity::class.java)
                    .putExtra("form_studio", "report").putExtra("form_category_id", dest.formatId)
            )
            is HouseRoutes.Dest.Hub -> activity.startActivity(Intent(activity, ReportStudioActivity::class.java))
            // HouseHub and Hub open the same ReportStudioActivity without extras.
            HouseRoutes.Dest.HouseHub -> activity.startActivity(Intent(activity, ReportStudioActivity::class.java))
            // CvBuilder and Standards are reached only after the project check, even though
            // handle() opens Standards directly for ID_STANDARDS.
            HouseRoutes.Dest.CvBuilder -> activity.startActivity(Intent(activity, CvActivity::class.java))
            HouseRoutes.Dest.Standards -> activity.startActivity(Intent(activity, StandardsActivity::class.java))
            // Presentations use the same form screen as a Section, with the category fixed to
            // "PRESENTATIONS".
            HouseRoutes.Dest.Presentations -> activity.startActivity(
                Intent(activity, StudioFormActivity::class.java)
                    .putExtra("form_studio", "report").putExtra("form_category_id", "PRESENTATIONS"))
            else -> Unit
        }
    }

    /**
     * Opens the generic ModuleActivity, passing the title, the blurb and the settings flag as
     * extras. The doc quick items fall back to it when they have no form template.
     */
    fun openModule(activity: Activity, title: String, blurb: String, settingsAction: Boolean = false) =
        activity.startActivity(
            Intent(activity, ModuleActivity::class.java)
                .putExtra("module_title", title).putExtra("module_blurb", blurb)
                .putExtra("module_action_settings", settingsAction)
        )

    /** Returns whether a project is active; otherwise shows a hint to create one first. */
    private fun hasProject(activity: Activity): Boolean {
        // An exception from App.activeProject counts the same as having no active project.
        val ok = runCatching { App.activeProject(activity) }.getOrNull() != null
        if (!ok) Toast.makeText(activity, activity.getString(R.string.create_project_first), Toast.LENGTH_LONG).show()
        return ok
    }

    /** Open the menu page. */
    fun openPanel(activity: Activity) =
        activity.startActivity(Intent(activity, MenuPanelActivity::class.java))

    /** Dispatch a menu page row by id. Returns true when handled. */
    fun handle(activity: Activity, itemId: Int): Boolean {
        // A branch that matches returns true even if hasProject stops the launch. false comes back
        // only for ids outside every fixed id and both computed ranges.
        when (itemId) {
            // Local account, session gate and sync state are cleared before AuthService.signOut is
            // called.
            ID_SIGNOUT -> { AccountService.beforeSignOut(activity); AccountSession.gatePassed = false; SyncService.onSignedOut(); AuthService.signOut()
                // NEW_TASK together with CLEAR_TASK makes SignInActivity the only screen on the
                // back stack, so Back cannot return to signed-in screens.
                activity.startActivity(Intent(activity, SignInActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                // Also finishes the calling activity.
                activity.finish()
            }
            ID_PROFILE -> activity.startActivity(Intent(activity, ProfileActivity::class.java))
            // Observations and Guided open only when a project is active. Otherwise hasProject
            // shows its hint.
            ID_OBSERVATIONS -> if (hasProject(activity)) activity.startActivity(Intent(activity, ObsListActivity::class.java))
            ID_GUIDED -> if (hasProject(activity)) activity.startActivity(Intent(activity, GuidedActivity::class.java))
            ID_DOCS_BOX -> activity.startActivity(Intent(activity, DocumentsHubActivity::class.java))
            ID_SUPPORT -> activity.startActivity(Intent(activity, SupportHubActivity::class.java))
            ID_PDF_EDITOR -> activity.startActivity(Intent(activity, PdfEditorActivity::class.java))
            ID_SCANNER -> activity.startActivity(Intent(activity, ScanActivity::class.java))
            ID_KNOWLEDGE_CORNER -> activity.startActivity(Intent(activity, KnowledgeCornerActivity::class.java))
            // Crane, fire and confined space share KnowledgeActivity. The "knowledge_section"
            // extra picks the content.
            ID_CRANE -> activity.startActivity(Intent(activity, KnowledgeActivity::class.java)
                .putExtra("knowledge_section", "crane"))
            ID_FIRE -> activity.startActivity(Intent(activity, KnowledgeActivity::class.java)
                .putExtra("knowledge_section", "fire"))
            ID_CONFINED -> activity.startActivity(Intent(activity, KnowledgeActivity::class.java)
                .putExtra("knowledge_section", "confined"))
            // Each project-gated screen is checked at tap time, not when the panel is built.
            ID_REPORTS_LIB -> if (hasProject(activity)) activity.startActivity(Intent(activity, ReportLibraryActivity::class.java))
            // Top-level Report Studio
            ID_STUDIO_REPORT -> if (hasProject(activity)) activity.startActivity(Intent(activity, ReportStudioActivity::class.java))
            ID_STUDIO_DOCUMENT -> if (hasProject(activity)) activity.startActivity(Intent(activity, DocumentStudioActivity::class.java))
            ID_VAULT -> if (hasProject(activity)) activity.startActivity(Intent(activity, DocumentVaultActivity::class.java))
            // Both folder rows open ReportFolderActivity. Only the "folder_type" extra differs.
            ID_FOLDER_SCORECARD -> activity.startActivity(Intent(activity, ReportFolderActivity::class.java)
                .putExtra("folder_type", "WEEKLY_HSE"))
            ID_FOLDER_TOUR -> activity.startActivity(Intent(activity, ReportFolderActivity::class.java)
                .putExtra("folder_type", "MONTHLY_STATS"))
            // House report flow: menu entry points land on the relevant Studio form
            // via HouseRoutes. ID_HOUSE_FORMATS and ID_HF_HUB_ENTRY open the hub
            // (ReportStudioActivity); ID_HF_BASE+i jumps straight to that section's form.
            ID_INSPECTIONS -> openHouse(activity, HouseRoutes.TILE_DEST["INSPECTIONS"])
            // TILE_DEST is a map lookup that can return null. openHouse then does nothing beyond
            // its project check.
            ID_INCIDENT -> openHouse(activity, HouseRoutes.TILE_DEST["INCIDENTS"])
            // Investigation skips the TILE_DEST map and passes a fixed section format id.
            ID_INVESTIGATION -> openHouse(activity, HouseRoutes.Dest.Section("FRM0011"))
            ID_DRILL -> openHouse(activity, HouseRoutes.TILE_DEST["DRILLS"])
            ID_CAMPAIGN -> openHouse(activity, HouseRoutes.TILE_DEST["CAMPAIGNS"])
            // Presentations and CV (below) get their destinations from HouseRoutes constants
            // instead of the tile map.
            ID_PRESENTATIONS -> openHouse(activity, HouseRoutes.MENU_PRESENTATIONS)
            ID_STANDARDS -> activity.startActivity(Intent(activity, StandardsActivity::class.java))
            ID_SCAFFOLDING -> activity.startActivity(Intent(activity, ScaffoldActivity::class.java))
            // Both ids land on the same calculator list.
            ID_CALCULATORS, ID_LIFTING -> activity.startActivity(Intent(activity, CalcListActivity::class.java))
            ID_WIND -> activity.startActivity(Intent(activity, WindActivity::class.java))
            ID_LUX -> activity.startActivity(Intent(activity, LuxActivity::class.java))
            // Site-measure tools all open the same measure screen in a different mode.
            ID_MEASURE_HEIGHT, ID_MEASURE_DEPTH, ID_MEASURE_CHECK ->
                activity.startActivity(Intent(activity, SiteMeasureActivity::class.java).putExtra(
                    "measure_mode",
                    when (itemId) { ID_MEASURE_HEIGHT -> "scaffold_height"; ID_MEASURE_DEPTH -> "excavation_depth"; else -> "scaffold_check" }))
            // The noise meter opens with no project check and no extras.
            ID_NOISE -> activity.startActivity(Intent(activity, NoiseActivity::class.java))
            ID_MANHOURS -> if (hasProject(activity)) activity.startActivity(Intent(activity, ManhoursActivity::class.java))
            // The report formats row opens the same SettingsActivity as Settings.
            ID_FORMATS, ID_SETTINGS -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            // The admin-only listing is enforced in panelSections, not here.
            ID_DEVICES -> activity.startActivity(Intent(activity, DeviceAdminActivity::class.java))
            // The documents top row and the House hub row both open the hub, gated on a project.
            ID_HOUSE_FORMATS, ID_HF_HUB_ENTRY -> if (hasProject(activity))
                activity.startActivity(Intent(activity, ReportStudioActivity::class.java))
            ID_CV -> openHouse(activity, HouseRoutes.MENU_CV)
            in ID_HF_BASE until ID_HF_BASE + HouseRoutes.MENU_FORMAT_IDS.size -> {
                // The range test above uses the current size of MENU_FORMAT_IDS. Any id in range
                // maps to an index, so 302 becomes MENU_FORMAT_IDS[2].
                if (hasProject(activity)) {
                    // The format id is read again from MENU_FORMAT_IDS, not from HouseFormats.
                    // Tapping a row therefore doesn't depend on byId succeeding.
                    val fid = HouseRoutes.MENU_FORMAT_IDS[itemId - ID_HF_BASE]
                    activity.startActivity(Intent(activity, StudioFormActivity::class.java)
                        .putExtra("form_studio", "report").putExtra("form_category_id", fid))
                }
            }
            // Planner and Companion open without a project check.
            ID_PLANNER -> activity.startActivity(Intent(activity, PlannerActivity::class.java))
            ID_COMPANION -> activity.startActivity(Intent(activity, CompanionActivity::class.java))
            ID_SYNC_NOW -> {
                // The toast is shown right after the call returns. It reports that sync started,
                // not that it finished.
                SyncService.syncNow(activity)
                Toast.makeText(activity, activity.getString(R.string.menu_sync_started), Toast.LENGTH_SHORT).show()
            }
            // ID_ACCOUNT, ID_SYNC_STATUS and ID_HOUSE_SUBMENU have no branch, so they fall to else
            // and return false.
            ID_ABOUT -> activity.startActivity(Intent(activity, AboutActivity::class.java))
            else -> {
                // The doc quick item range is 100 to 106 for seven items. Anything else returns
                // false.
                if (itemId in ID_DOC_BASE until ID_DOC_BASE + DOC_ITEMS.size) {
                    // Subtracting the base gives the index back. For example, 103 - 100 = 3, which
                    // is "Plans".
                    val (res, _) = DOC_ITEMS[itemId - ID_DOC_BASE]
                    // QUICK entries are matched on their first element, the same string resource.
                    // The second element is the form category and the third is passed as
                    // "docgen_prompt_res".
                    val quick = StudioFormActivity.QUICK.firstOrNull { it.first == res }
                    // A "PRESENTATION" category is routed to the report studio as "PRESENTATIONS".
                    // Every other category opens in the document studio under its own name.
                    if (quick != null) {
                        // Shortcut from the page: land directly on that template's form.
                        activity.startActivity(Intent(activity, StudioFormActivity::class.java)
                            .putExtra("form_studio", if (quick.second == "PRESENTATION") "report" else "document")
                            .putExtra("form_category_id", if (quick.second == "PRESENTATION") "PRESENTATIONS" else quick.second)
                            .putExtra("docgen_prompt_res", quick.third))
                    } else {
                        // With no QUICK template, the item opens the generic module screen. Its
                        // blurb is formatted with the item's label, and the settings action is
                        // turned on.
                        openModule(activity, activity.getString(res), activity.getString(R.string.blurb_doc_item, activity.getString(res)), settingsAction = true)
                    }
                } else return false
            }
        }
        // Reached by every matched branch, including those that showed the project hint instead of
        // launching.
        return true
    }
}
