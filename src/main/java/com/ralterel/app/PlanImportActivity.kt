/*
 * Runs the import screen in order. onCreate finds the report named by the intent extra. load then
 * reads that report's file on a worker thread, works out the plan month and asks the AI client. It
 * hands the parsed rows to the list on the UI thread. The items list and the checked set are
 * shared by the row click handler, the adapter's checkboxes and doImport. doImport writes the
 * ticked rows and sets a result, but does not close the screen.
 */
package com.ralterel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.ListView
import java.time.LocalDate
import java.util.Calendar

/**
 * Imports an uploaded HSE Monthly Plan report (.docx/.pptx) into the
 * plan: extracts its text, asks the AI for the scheduled activities,
 * shows them as a pre-ticked review list, and on confirm inserts each
 * ticked activity as a plan item.
 *
 * Thin activity layer: the month lookup lives in PlanImportLogic,
 * the prompt and reply parsing in PlanImportAi.
 */
class PlanImportActivity : BaseActivity() {

    /**
     * Rows from the last successful parse, in date order; the list is replaced as a whole and
     * never edited in place.
     */
    private val items = mutableListOf<ProposedPlanItem>()
    /**
     * Holds positions into items, not the items themselves, so it is cleared and refilled each
     * time items is replaced.
     */
    private val checked = mutableSetOf<Int>()
    private lateinit var adapter: ImportAdapter
    private lateinit var report: GeneratedReport
    /**
     * Never reset, so each activity instance can import at most once.
     */
    private var importing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_import)
        ThemeManager.applyHeader(this, findViewById(R.id.importHeader))

        val store = App.store(this)
        // A missing or unknown id closes the screen, and the return leaves onCreate before any
        // view is wired or the lateinit report is read.
        report = intent.getStringExtra(EXTRA_REPORT_ID)
            ?.let { id -> store.reports.firstOrNull { it.id == id } }
            ?: run { finish(); return }
        findViewById<TextView>(R.id.tvImportPlan).text =
            report.title.ifBlank { report.fileName }
        adapter = ImportAdapter()
        findViewById<ListView>(R.id.listImport).apply {
            adapter = this@PlanImportActivity.adapter
            // Row taps toggle the same set the checkboxes write to, then redraw so each box shows
            // the new state.
            setOnItemClickListener { _, _, pos, _ ->
                if (checked.contains(pos)) checked.remove(pos) else checked.add(pos)
                this@PlanImportActivity.adapter.notifyDataSetChanged()
            }
        }
        findViewById<Button>(R.id.btnImportDo).setOnClickListener { doImport() }
        load()
    }

    private fun load() {
        val key = App.token(this).orEmpty()
        // An empty token stops here only when App.aiUsable also returns false; otherwise AiClient
        // is built with the empty key.
        if (key.isEmpty() && !App.aiUsable(this)) {
            status(getString(R.string.comp_ai_fail, getString(R.string.docgen_no_token_title)))
            return
        }
        status(getString(R.string.plan_import_reading))
        val store = App.store(this)
        Thread {
            val report = report
            val file = store.reportFile(report)
            // A missing or unreadable file leaves bytes null, which ends in the same bad-file
            // status as an extractor that returns null.
            val bytes = if (file.exists()) runCatching { file.readBytes() }.getOrNull() else null
            val text = bytes?.let {
                // Only the .pptx extension, in any case, selects the slide extractor; every other
                // name is read as a document.
                if (report.fileName.endsWith(".pptx", ignoreCase = true)) PptxText.extract(it)
                else DocxText.extract(it)
            }
            if (text == null) {
                runOnUiThread { status(getString(R.string.plan_import_bad_file)) }
                return@Thread
            }
            // The month the plan belongs to: from the title, then
            // from the text, and the report date as the last resort.
            val monthYear = PlanImportLogic.findMonthYear(report.title)
                ?: PlanImportLogic.findMonthYear(text)
                ?: Calendar.getInstance().let {
                    it.timeInMillis = report.generatedAt
                    // Calendar.MONTH counts from zero, so a report generated in March reads 2 and
                    // gives the pair (year, 3) that parseItems expects.
                    it[Calendar.YEAR] to (it[Calendar.MONTH] + 1)
                }
            val monthLabel = PlanImportLogic.monthLabel(monthYear.first, monthYear.second)
            runOnUiThread {
                findViewById<TextView>(R.id.tvImportPlan).text =
                    "${report.title.ifBlank { report.fileName }} · $monthLabel"
                status(getString(R.string.plan_import_asking))
            }
            // This call blocks, which is why it runs on the worker thread and its result goes back
            // through runOnUiThread.
            val result = AiClient(key).generateDocumentText(
                PlanImportAi.prompt(text, monthLabel), SYSTEM, 4096)
            runOnUiThread {
                when (result) {
                    is AiClient.Result.Err ->
                        status(getString(R.string.comp_ai_fail, result.message))
                    is AiClient.Result.Ok -> {
                        // Today's date marks rows that already lie in the past as passed, and the
                        // month pair pulls out-of-month dates onto the 1st.
                        val parsed = PlanImportAi.parseItems(
                            result.value, monthYear.first, monthYear.second, LocalDate.now())
                        if (parsed.isEmpty()) {
                            status(getString(R.string.plan_import_none_found))
                        } else {
                            items.clear()
                            items.addAll(parsed)
                            checked.clear()
                            // Every parsed row starts ticked, so a plain confirm imports all of
                            // them.
                            checked.addAll(items.indices)
                            adapter.notifyDataSetChanged()
                            // The button is enabled here, once there are rows to import.
                            findViewById<Button>(R.id.btnImportDo).isEnabled = true
                            status("")
                        }
                    }
                }
            }
        }.start()
    }

    private fun doImport() {
        if (importing) return
        // Keeps the list order of items, whatever order the rows were ticked in.
        val selected = items.filterIndexed { i, _ -> i in checked }
        if (selected.isEmpty()) {
            status(getString(R.string.plan_import_none_selected))
            return
        }
        importing = true                // one confirm only
        findViewById<Button>(R.id.btnImportDo).isEnabled = false
        val store = App.store(this)
        val source = report.title.ifBlank { report.fileName }
        val note = getString(R.string.plan_import_note, source)
        // Each ticked row becomes a plan item for the report's project, with an empty time, a note
        // naming the source and remindDays of 1.
        selected.forEach { item ->
            store.upsertPlan(PlanItem(
                projectId = report.projectId, type = item.type,
                title = item.title, date = item.date, time = "", notes = note,
                remindDays = 1))
        }
        // Runs after all the writes, so the rescheduled reminders include the new items.
        PlanReminder.reschedule(this)
        status(getString(R.string.plan_import_done, selected.size))
        // The result carries how many rows were written; the screen stays open showing the done
        // status.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_IMPORTED, selected.size))
    }

    private fun status(msg: String) {
        findViewById<TextView>(R.id.tvImportStatus).text = msg
    }

    private inner class ImportAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(pos: Int) = items[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView
                ?: layoutInflater.inflate(R.layout.item_plan_import, parent, false)
            val item = items[pos]
            row.findViewById<TextView>(R.id.tvImportItemTitle).text = item.title
            val meta = buildString {
                append(item.date).append(" · ")
                append(PlanReminder.typeLabel(this@PlanImportActivity, item.type))
                if (item.estimated) {
                    append(" · ").append(getString(R.string.plan_import_estimated))
                }
                if (item.passed) {
                    append(" · ").append(getString(R.string.plan_import_passed))
                }
            }
            row.findViewById<TextView>(R.id.tvImportItemMeta).apply {
                text = meta
                // Rows whose date has already passed show their meta line in red; all other rows
                // use the secondary text colour.
                setTextColor(if (item.passed) Color.parseColor("#B3261E")
                    else getColor(R.color.text_secondary))
            }
            row.findViewById<CheckBox>(R.id.cbImport).apply {
                // A recycled row still holds the listener for its old position, so setting
                // isChecked before clearing it would toggle that other position.
                setOnCheckedChangeListener(null)
                isChecked = pos in checked
                setOnCheckedChangeListener { _, on ->
                    if (on) checked.add(pos) else checked.remove(pos)
                }
            }
            return row
        }
    }

    companion object {
        const val EXTRA_REPORT_ID = "plan_import_report_id"
        const val EXTRA_IMPORTED = "plan_import_imported"
        /**
         * The system instruction pairs with the strict ITEM line format that PlanImportAi.prompt
         * asks for and parseItems reads.
         */
        private const val SYSTEM = "You extract scheduled activities from HSE plan " +
            "documents. Follow the requested output format exactly — no " +
            "commentary, no extra lines."
    }
}
