package com.ralterel.app

import android.os.Bundle
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * Folder detail inside Report Studio. Opens one report folder and lists the
 * reports filed in it. The create / generate buttons are hidden here, so this
 * screen stays a passive list.
 */
class ReportFolderActivity : BaseActivity() {

    companion object {
        /** Intent extra naming the folder to open. */
        const val EXTRA_FOLDER_TYPE = "folder_type"

        /** Whether the folder is a summary folder. */
        fun isSummaryFolder(folder: String): Boolean = ReportFolders.isSummaryFolder(folder)

        /** Folder-specific header title. */
        fun titleRes(folder: String): Int = ReportFolders.titleRes(folder)

        /** Folder-specific empty-state text. */
        fun emptyRes(folder: String): Int = ReportFolders.emptyRes(folder)
    }

    /**
     * Placeholder until onCreate resolves the intent extra; it is also the fallback folder.
     */
    private var folder: String = "WEEKLY_HSE"
    /** Reports currently shown, in the same order as the adapter — kept so the
     *  long-press handler can resolve a row to its report. */
    private var shown: List<GeneratedReport> = emptyList()

    private lateinit var adapter: FolderAdapter

    /** Multi-select state for Delete Reports (one controller per screen). */
    private val select = LibrarySelect()

    /** Double-tap recognizer for rows. */
    private val rowDoubleTap = DoubleTap()

    /** Back collapses select mode before the folder (enabled only while active). */
    private lateinit var selectBack: androidx.activity.OnBackPressedCallback

    override fun getNavSection(): String = "REPORT"

    /** Back goes to the library when the folder was opened from there, else to Report Studio. */
    override fun getNavParentClass(): Class<*> =
        if (intent.getStringExtra("nav_origin") == "library") ReportLibraryActivity::class.java
        else ReportStudioActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_folder)

        BottomNav.attach(this, 1)
        EdgeBar.attach(this)

        // A missing or unknown folder extra falls back to WEEKLY_HSE, so the title, empty text and
        // store query always get a recognised folder.
        folder = intent.getStringExtra(EXTRA_FOLDER_TYPE)
            ?.takeIf { ReportFolders.isFolder(it) } ?: "WEEKLY_HSE"

        findViewById<TextView>(R.id.tvFolderTitle).setText(getString(titleRes(folder)))
        // The create/generate buttons are hidden on this screen.
        findViewById<Button>(R.id.btnGenerateFolder).visibility = android.view.View.GONE
        findViewById<Button>(R.id.btnAttachFormat).visibility = android.view.View.GONE

        adapter = FolderAdapter()
        // This archive has no search, so positions are the raw `shown` indexes.
        val list = findViewById<ListView>(R.id.listFolder)
        list.adapter = adapter

        // Long-press a row for its options menu. In Select mode a long-press
        // toggles the row instead.
        list.setOnItemLongClickListener { _, _, pos, _ ->
            shown.getOrNull(pos)?.let { r ->
                if (select.active) {
                    select.toggle(r.id)
                    renderSelect()
                } else {
                    ReportRecordActions.showMenu(this, App.store(this), r,
                        { refresh() },
                        { enterSelect(r.id) })
                }
            }
            // Returning true consumes the long-press, so the item click listener does not also
            // fire for the same gesture.
            true
        }

        // A short tap opens the report; in Select mode it toggles the row.
        list.setOnItemClickListener { _, _, pos, _ ->
            val r = shown.getOrNull(pos) ?: return@setOnItemClickListener
            // In Select mode a tap only changes the selection and never opens the report.
            if (select.active) {
                select.toggle(r.id)
                renderSelect()
            } else ReportRecordActions.openRecord(this, App.store(this), r)
        }

        wireSelectChrome()
        refresh()
    }

    /**
     * Wires the in-place select bar, the hidden Select trigger (header), the
     * Cancel / Select-All / Delete buttons, and the back guard.
     */
    private fun wireSelectChrome() {
        // Created disabled, so Back behaves normally until renderSelect enables it while Select
        // mode is active.
        selectBack = object : androidx.activity.OnBackPressedCallback(false) {
            override fun handleOnBackPressed() { exitSelect() }
        }
        // Tied to this activity's lifecycle, so the callback is removed when the screen is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, selectBack)

        findViewById<Button>(R.id.btnFolderSelect).setOnClickListener { enterSelect() }
        findViewById<Button>(R.id.btnSelectCancel).setOnClickListener { exitSelect() }

        // Select All / Clear is a true checkbox — checked ⇔ every row in the
        // active folder is selected; ticking it selects them all, unticking it
        // clears everything.
        findViewById<CheckBox>(R.id.cbSelectAll).setOnClickListener { cb ->
            if ((cb as CheckBox).isChecked) select.selectAll(shown.map { it.id }) else select.clearTicks()
            // Re-renders so the count, rows and checkbox state match the new selection.
            renderSelect()
        }

        findViewById<Button>(R.id.btnSelectDelete).setOnClickListener {
            // Only rows still shown are deleted, so a selected id that is no longer in this folder
            // is never passed to deleteBatch.
            val victims = shown.filter { select.isSelected(it.id) }
            // An empty selection shows a toast instead of starting a delete.
            if (victims.isEmpty()) Toast.makeText(this, R.string.sel_none, Toast.LENGTH_SHORT).show()
            else ReportRecordActions.deleteBatch(this, App.store(this), victims) { exitSelect() }
        }
    }

    /** Enters Select mode (optionally pre-selecting the long-pressed row). */
    fun enterSelect(firstId: String? = null) {
        select.enter(firstId)
        // A full refresh, not just renderSelect, so the row list is reloaded alongside the new
        // mode.
        refresh()
    }

    /** Exits Select mode and returns to standard mode. */
    fun exitSelect() {
        select.exit()
        refresh()
    }

    /** Reflects select state on every row's checkbox, the select bar, the
     *  hidden Select trigger, live count, and back guard. */
    private fun renderSelect() {
        findViewById<android.view.View>(R.id.barSelect).visibility =
            if (select.active) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<Button>(R.id.btnFolderSelect).visibility =
            if (!select.active) android.view.View.VISIBLE else android.view.View.GONE
        // With no rows the checkbox stays unchecked, because all() on an empty list would be true.
        if (select.active) {
            findViewById<TextView>(R.id.tvSelectCount).text = getString(R.string.sel_count, select.count())
            // True checkbox, not latched: checked while every shown row is chosen.
            findViewById<CheckBox>(R.id.cbSelectAll).isChecked =
                shown.map { it.id }.let { it.isNotEmpty() && it.all { id -> select.isSelected(id) } }
        }
        // Guards renderSelect against running before wireSelectChrome has created the callback.
        if (::selectBack.isInitialized) selectBack.isEnabled = select.active
        // Redraws rows so per-row checkboxes and selected styling follow the selection.
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so changes made after opening a report appear. On first launch
        // this runs after the refresh in onCreate.
        refresh()
        // A report just opened from this folder: let Back return here.
        ReturnToFolder.consumeIfReturning(this, "sys:" + folder)
    }

    /** Reloads the list for the open folder (after create / delete / resume). */
    fun refresh() {
        // The adapter reads shown directly, so every replacement must be followed by
        // notifyDataSetChanged.
        shown = App.store(this).reportsInFolder(folder)
        val empty = findViewById<TextView>(R.id.tvFolderEmpty)
        empty.visibility = if (shown.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        empty.setText(getString(emptyRes(folder)))
        adapter.notifyDataSetChanged()
        // Runs after the reload so Select All is judged against the new rows.
        renderSelect()
    }

    inner class FolderAdapter : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        /**
         * Ids are positions, so they are not stable across reloads.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
            // Views are recycled, so every field, listener and visibility below is reset on each
            // bind.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_report, parent, false)
            val r = shown[position]
            // A missing project yields an empty name, which the blank filter below drops.
            val projectName = App.store(this@ReportFolderActivity).project(r.projectId)?.name.orEmpty()
            // Any unlisted report type falls back to the scorecard label.
            val type = when (r.reportType) {
                "PDF" -> getString(R.string.pdf_register_label)
                "WEEKLY_HSE" -> getString(R.string.rt_weekly_hse)
                "MONTHLY_STATS" -> getString(R.string.rt_monthly_stats)
                "DOCUMENT" -> getString(R.string.rt_document)
                "LEADERSHIP" -> getString(R.string.rt_leadership)
                else -> getString(R.string.rt_scorecard)
            }
            // Row order: NAME first, then the type/format/project detail, then
            // the counts and generated-on stamp.
            v.findViewById<TextView>(R.id.tvReportName).text = r.fileName
            // Blank parts are skipped, so type "Weekly", format "" and project "Site A" become
            // "Weekly · Site A" with no stray separator.
            v.findViewById<TextView>(R.id.tvReportMeta)
                .text = listOf(type, r.formatName, projectName).filter { it.isNotBlank() }.joinToString(" · ")
            v.findViewById<TextView>(R.id.tvReportCounts).text =
                getString(R.string.report_meta_line, r.totalCount, r.openCount, r.closedCount) +
                    " · " + Dates.stampOf(r.generatedAt)
            val arrow = v.findViewById<TextView>(R.id.tvReportArrow)
            // Row styling keyed on the report type; the last flag marks the row as selected.
            CircleUi.styleFileRow(
                this@ReportFolderActivity, v, "file:" + r.reportType,
                v.findViewById(R.id.tvReportName), v.findViewById(R.id.tvReportMeta),
                v.findViewById(R.id.tvReportCounts), arrow,
                select.isSelected(r.id),
            )
            // Reassigned on every bind so a recycled view acts on this row's report, not a
            // previous one.
            arrow.setOnClickListener {
                // In Select mode the 📄 toggles the row; outside select mode it
                // opens the options dialog.
                if (select.active) {
                    select.toggle(r.id)
                    renderSelect()
                    return@setOnClickListener
                }
                ReportRecordActions.showOptions(this@ReportFolderActivity, App.store(this@ReportFolderActivity), r) { refresh() }
            }
            // In-place Select checkbox — visible ONLY in Select mode, mirroring
            // the row's selection.
            val cb = v.findViewById<CheckBox>(R.id.cbReportSelect)
            cb.visibility = if (select.active) android.view.View.VISIBLE else android.view.View.GONE
            // Set even when hidden, so a recycled row never carries over an earlier tick.
            cb.isChecked = select.isSelected(r.id)
            return v
        }
    }
}
