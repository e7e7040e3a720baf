/*
 * Looks up a stored report by the id passed in the intent and shows it as plain TextViews and
 * TableLayouts inside the viewerBody layout. The display model comes from DocView, or, failing
 * that, from a header built from the report and project plus blocks that DocExtract pulls from the
 * saved file. onCreate must find the report before it calls render and wireActions. render clears
 * the body and then appends views in block order, and addTable appends its scroll container to the
 * same body by id. The three action buttons all work on the one report File resolved in onCreate.
 */
package com.ralterel.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Built-in document viewer: a native, plain-Kotlin reader (no WebView, no
 * library). It shows the document's cover header (title, ref, type, format,
 * generation stamp, project, location, date, prepared/reviewed by) and its
 * body — headings, paragraphs, bullets, notes and horizontally-scrollable
 * tables. Rendering comes from the [DocView] model; when there is none, the
 * body is extracted from the saved file via [DocExtract].
 */
class DocumentViewerActivity : BaseActivity() {

    /**
     * The intent extra must carry the id of a report in store.reports, or the activity shows a
     * toast and finishes at once.
     */
    companion object {
        const val EXTRA_REPORT_ID = "docview_report_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_viewer)
        ThemeManager.applyHeader(this, findViewById(R.id.viewerHeader))

        val store = App.store(this)
        val rep = intent.getStringExtra(EXTRA_REPORT_ID)
            ?.let { id -> store.reports.firstOrNull { it.id == id } }
        // A missing extra and an unknown id both reach this branch, because the let is skipped on
        // null and firstOrNull returns null.
        if (rep == null) {
            Toast.makeText(this, getString(R.string.report_failed, "document not found"), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val file = store.reportFile(rep)
        val project = store.project(rep.projectId)
        // Only risk assessments load the bundled template asset. Any failure while reading it
        // gives null instead of an exception, so DocView receives no template.
        val template = if (rep.docType == "RISK_ASSESSMENT") {
            try { assets.open("ra_template.docx").readBytes() } catch (e: Throwable) { null }
        } else null

        // When modelFor returns null, the fallback keeps the report's header and fills the blocks
        // from the saved file. A missing file or any extraction error gives an empty list, which
        // render shows as the unreadable notice.
        val model = DocView.modelFor(rep, project, template)
            ?: DocView.headerOnly(rep, project).copy(
                blocks = if (file.exists())
                    try { DocExtract.blocksFor(file.readBytes(), rep.fileName) } catch (e: Throwable) { emptyList() }
                else emptyList()
            )
        render(model)
        wireActions(file)
    }

    /**
     * Each listener checks f.exists() when it is clicked, not when the screen opens, so a file
     * deleted in the meantime produces a toast instead of a failed action.
     */
    private fun wireActions(f: File) {
        findViewById<Button>(R.id.btnViewerOpen).setOnClickListener {
            if (f.exists()) ReportActions.open(this, f)
            else Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.btnViewerDownload).setOnClickListener {
            if (!f.exists()) {
                Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The Boolean returned by download picks the toast. The failure message is formatted
            // with an empty detail.
            val ok = ReportActions.download(this, f, f.name)
            Toast.makeText(this, if (ok) getString(R.string.downloaded_ok, f.name)
                                 else getString(R.string.download_failed, ""), Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.btnViewerShare).setOnClickListener {
            if (f.exists()) ReportActions.shareGeneric(this, f)
            else Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates the result, so 6 at density
     * 2.75 gives 16.5, which becomes 16.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Maps a stored document-type key to its label resource. Any key not listed, including a
     * misspelled one, falls back to the general label.
     */
    private fun typeLabelRes(key: String): Int = when (key) {
        "RISK_ASSESSMENT" -> R.string.docgen_type_ra
        "HSE_PLAN" -> R.string.docgen_type_plan
        "PROCEDURE" -> R.string.docgen_type_procedure
        "METHOD_STATEMENT" -> R.string.docgen_type_ms
        "TBT" -> R.string.docgen_type_tbt
        "JSA" -> R.string.docgen_type_jsa
        "PRESENTATION" -> R.string.docgen_type_presentation
        "POLICY" -> R.string.docgen_type_policy
        "MANUAL" -> R.string.docgen_type_manual
        else -> R.string.docgen_type_general
    }

    private fun render(m: DocView.Model) {
        val body = findViewById<LinearLayout>(R.id.viewerBody)
        // Clearing first means that calling render again replaces the content instead of appending
        // a second copy.
        body.removeAllViews()
        val cs = ThemeManager.palette(this)
        val text = getColor(R.color.text_primary)
        val muted = getColor(R.color.text_secondary)
        val h = m.header

        // ---- cover header ----
        body.add(text(h.title.ifBlank { getString(R.string.docview_screen_title) },
            19f, text, bold = true), top = 0)
        // Blank parts are filtered out before the join, so a ref "RA-01" and format "DOCX" with
        // every other part blank give "RA-01 · DOCX" with no empty separators.
        val meta = listOf(
            h.docRef,
            if (h.docType.isNotBlank()) getString(typeLabelRes(h.docType)) else "",
            h.formatName,
            Dates.stampOf(h.generatedAt),
            if (h.elapsedDisplay.isNotBlank()) getString(R.string.gen_timer_made_in, h.elapsedDisplay) else ""
        ).filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotBlank()) body.add(text(meta, 12f, muted, italic = true), top = 2)
        if (h.projectName.isNotBlank()) {
            body.add(text(getString(R.string.docview_project, h.projectName), 13f, text), top = 4)
        }
        if (h.workLocation.isNotBlank()) {
            body.add(text(getString(R.string.docview_location, h.workLocation), 13f, text), top = 2)
        }
        if (h.coverDate.isNotBlank()) {
            body.add(text(getString(R.string.docview_date, h.coverDate), 13f, text), top = 2)
        }
        if (h.preparedBy.isNotBlank()) {
            body.add(text(getString(R.string.docview_prepared_by, h.preparedBy), 13f, text), top = 2)
        }
        if (h.reviewedBy.isNotBlank()) {
            body.add(text(getString(R.string.docview_reviewed_by, h.reviewedBy), 13f, text), top = 2)
        }

        // An empty block list only adds this notice, and the loop below then adds nothing.
        if (m.blocks.isEmpty()) {
            body.add(text(getString(R.string.docview_unreadable), 13f, muted, italic = true), top = 14)
        }

        for (b in m.blocks) {
            when (b) {
                is DocView.Block.Heading ->
                    body.add(text(b.text, 15f, cs.primary, bold = true), top = 14)
                is DocView.Block.Para ->
                    body.add(text(b.text, 14f, text), top = 6)
                is DocView.Block.Bullets ->
                    body.add(text(b.items.joinToString("\n") { "•  $it" }, 14f, text), top = 6)
                is DocView.Block.Table ->
                    addTable(b, cs.primary, cs.tintLight)
                is DocView.Block.Note -> {
                    // Only the key "ra_full_table" maps to a localized string. Any other note key
                    // is shown as is.
                    val msg = if (b.key == "ra_full_table") getString(R.string.docview_ra_note) else b.key
                    body.add(text(msg, 12f, muted, italic = true), top = 10)
                }
            }
        }
    }

    /**
     * Fills the parent's width, wraps the height and turns the top margin from dp into pixels. A
     * new LayoutParams is made for each view, so none are shared.
     */
    private fun LinearLayout.add(v: View, top: Int = 6) {
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(top)
        v.layoutParams = lp
        addView(v)
    }

    private fun text(s: String, sp: Float, color: Int,
                     bold: Boolean = false, italic: Boolean = false): TextView =
        TextView(this).apply {
            text = s
            textSize = sp
            setTextColor(color)
            // The when takes the first true branch, so bold wins and the italic flag is ignored
            // when both are set.
            when {
                bold -> typeface = Typeface.DEFAULT_BOLD
                italic -> setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
            }
        }

    /**
     * A grid table: group band, dark bold header row, and striped body rows —
     * all in a horizontally-scrollable container so wide tables stay readable
     * on any width.
     */
    private fun addTable(b: DocView.Block.Table, primary: Int, stripe: Int) {
        // The column count is the largest of the header count, the longest row and 1. For example,
        // 3 headers and a 5-cell row give 5 columns, and shorter rows are padded with blank cells
        // through getOrElse.
        val cols = maxOf(b.headers.size, b.rows.maxOfOrNull { it.size } ?: 0, 1)
        val grid = TableLayout(this).apply {
            isStretchAllColumns = false
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(0xFFCFD8DC.toInt()) // grid lines
            // The 1dp padding lets the grid's background colour show as a thin frame around the
            // cells.
            setPadding(dp(1), dp(1), dp(1), dp(1))
        }
        fun wrapParams(span: Int = 1) = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT).apply {
            if (span > 1) this.span = span
            gravity = Gravity.TOP
        }
        fun cell(s: String, header: Boolean, stripePaint: Boolean, span: Int = 1,
                 isGroup: Boolean = false): TextView = TextView(this).apply {
            text = s
            textSize = 12f
            setPadding(dp(7), dp(5), dp(7), dp(5))
            gravity = Gravity.START or Gravity.TOP
            layoutParams = wrapParams(span)
            // Single-column cells are capped at 230dp so long text wraps. Spanning group cells
            // have no cap.
            if (span == 1) maxWidth = dp(230) // wrap long wording; table scrolls if needed
            // The group style is checked first, so it takes precedence over the header style.
            when {
                isGroup -> {
                    setBackgroundColor(stripe)
                    setTextColor(primary)
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                }
                header -> {
                    setBackgroundColor(primary)
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                }
                else -> {
                    setBackgroundColor(if (stripePaint) stripe else Color.WHITE)
                    setTextColor(getColor(R.color.text_primary))
                }
            }
        }
        fun rowOf(cells: List<TextView>): TableRow = TableRow(this).apply {
            layoutParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT)
            cells.forEach { addView(it) }
        }

        // group band: merge equal adjacent group labels into one spanning cell
        if (b.groups.size == cols && b.groups.any { it.isNotBlank() }) {
            val cells = mutableListOf<TextView>()
            var i = 0
            // For groups ["A","A","B"], i=0 advances j to 1 and gives cell "A" with span 2, then
            // i=2 gives "B" with span 1. Only adjacent equal labels merge, so ["A","B","A"] gives
            // three cells.
            while (i < cols) {
                var j = i
                while (j + 1 < cols && b.groups[j + 1] == b.groups[i]) j++
                cells.add(cell(b.groups[i], header = false, stripePaint = false,
                    span = j - i + 1, isGroup = true))
                i = j + 1
            }
            grid.addView(rowOf(cells))
        }
        // header row
        if (b.headers.isNotEmpty()) {
            // The header row is padded with blank cells up to cols. The body rows below alternate
            // colours: rows at odd indices get the stripe, so the first body row is white.
            grid.addView(rowOf((0 until cols).map { c ->
                cell(b.headers.getOrElse(c) { "" }, header = true, stripePaint = false)
            }))
        }
        // body rows (striped)
        b.rows.forEachIndexed { ri, row ->
            grid.addView(rowOf((0 until cols).map { c ->
                cell(row.getOrElse(c) { "" }, header = false, stripePaint = ri % 2 == 1)
            }))
        }

        // The horizontal scroll view takes the full width with an 8dp top margin, so a grid wider
        // than the screen scrolls sideways instead of being clipped.
        val scroll = HorizontalScrollView(this).apply {
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.topMargin = dp(8)
            layoutParams = lp
            addView(grid)
        }
        // The body is fetched by id here instead of being passed in. Because render adds blocks in
        // order, the table lands after the views of earlier blocks.
        findViewById<LinearLayout>(R.id.viewerBody).addView(scroll)
    }
}
