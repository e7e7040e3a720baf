package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.YearMonth

// Review-and-edit screen for a month's plan: fix wording, add, delete or
// move entries, choose Word or PowerPoint, and proceed. The data rules live in
// PlanReviewLogic; this is the buttons + dialogs. Result is the final
// day→text map + the chosen format.
class PlanReviewActivity : BaseActivity() {

    companion object {
        // What we get in / hand back. Result returns the final plan (encoded with
        // PlanReviewLogic.encodeMap) and the chosen format.
        const val EXTRA_ACTIVITIES = "plan_review_activities"   // in + result: encoded map
        const val EXTRA_FORMAT = "plan_review_format"           // in (default) + result: "word"|"ppt"
        const val EXTRA_MONTH_LABEL = "plan_review_month_label" // in: label shown in the info line
        const val EXTRA_MONTH = "plan_review_month"             // in: month number
        const val EXTRA_YEAR = "plan_review_year"               // in: year
        const val FORMAT_WORD = "word"
        const val FORMAT_PPT = "ppt"
    }

    private var year = 0
    private var month = 0
    private var monthLabel = ""
    private var formatChoice = FORMAT_WORD
    private var rows: List<PlanReviewLogic.Row> = emptyList()
    /**
     * The adapter reads `rows` directly on each call. Assigning a new list and then calling
     * refreshList is enough to redraw it.
     */
    private lateinit var adapter: ReviewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_review)
        ThemeManager.applyHeader(this, findViewById(R.id.reviewHeader))

        year = intent.getIntExtra(EXTRA_YEAR, 0)
        month = intent.getIntExtra(EXTRA_MONTH, 0)
        monthLabel = intent.getStringExtra(EXTRA_MONTH_LABEL) ?: ""
        formatChoice = intent.getStringExtra(EXTRA_FORMAT) ?: FORMAT_WORD

        // A missing year extra reads as 0. A month outside 1..12 would make YearMonth.of throw in
        // pickDay, so the screen closes before anything is built.
        if (year == 0 || month !in 1..12) { finish(); return }   // safety: nothing sensible to review
        val map = PlanReviewLogic.decodeMap(intent.getStringExtra(EXTRA_ACTIVITIES) ?: "")
        rows = PlanReviewLogic.rowsFromMap(map, year, month)

        adapter = ReviewAdapter()
        findViewById<ListView>(R.id.listReview).apply {
            adapter = this@PlanReviewActivity.adapter
            setOnItemClickListener { _, _, position, _ -> onEdit(position) }
        }

        findViewById<Button>(R.id.btnReviewWord).setOnClickListener { formatChoice = FORMAT_WORD; renderFormat() }
        findViewById<Button>(R.id.btnReviewPpt).setOnClickListener { formatChoice = FORMAT_PPT; renderFormat() }
        findViewById<Button>(R.id.btnReviewAdd).setOnClickListener { onAdd() }
        findViewById<Button>(R.id.btnReviewProceed).setOnClickListener { onProceed() }

        renderFormat()
        refreshList()
    }

    private fun note(msg: String) { findViewById<TextView>(R.id.tvReviewNote).text = msg }

    private fun renderFormat() {
        findViewById<Button>(R.id.btnReviewWord).text =
            (if (formatChoice == FORMAT_WORD) "✓ " else "") + getString(R.string.plan_review_word)
        findViewById<Button>(R.id.btnReviewPpt).text =
            (if (formatChoice == FORMAT_PPT) "✓ " else "") + getString(R.string.plan_review_ppt)
        findViewById<TextView>(R.id.tvReviewInfo).text =
            monthLabel + " · " + getString(
                if (formatChoice == FORMAT_WORD) R.string.plan_review_creates_word
                else R.string.plan_review_creates_ppt)
    }

    private fun refreshList() {
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvReviewEmpty).visibility =
            if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    // Pick one day of the month from a list (used by Add and Move).
    private fun pickDay(onPicked: (day: Int) -> Unit) {
        // This is the real month length, leap years included: February 2024 gives 29 labels,
        // February 2023 gives 28.
        val count = YearMonth.of(year, month).lengthOfMonth()
        val labels = (1..count).map { PlanReviewLogic.dayOptionLabel(year, month, it) }
        AlertDialog.Builder(this)
            .setTitle(R.string.plan_review_pick_day)
            .setItems(labels.toTypedArray<CharSequence>()) { _, i -> onPicked(i + 1) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // Tap a row → edit its wording.
    private fun onEdit(index: Int) {
        // A stale or out-of-range position is ignored rather than opening a dialog.
        val row = rows.getOrNull(index) ?: return
        val input = EditText(this).apply { setText(row.text); setSelection(text.length) }
        AlertDialog.Builder(this)
            .setTitle(R.string.plan_review_edit_title).setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                rows = PlanReviewLogic.editText(rows, index, input.text.toString())
                note("")
                refreshList()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // ↕ on a row → move it to another day of the month (or show the Friday note).
    private fun onMove(index: Int) {
        if (index !in rows.indices) return
        pickDay { day ->
            val result = PlanReviewLogic.moveDay(rows, index, day, year, month)
            // A null result means the move was refused. Rows stay as they were and only the Friday
            // note is shown.
            if (result == null) {
                note(getString(R.string.plan_review_friday))
            } else {
                rows = result; note(""); refreshList()
            }
        }
    }

    // 🗑 on a row → remove it.
    private fun onDelete(index: Int) {
        rows = PlanReviewLogic.deleteRow(rows, index)
        note(""); refreshList()
    }

    // ➕ Add activity → pick a day, type the wording, and it's added to the plan.
    private fun onAdd() {
        pickDay { day ->
            if (!PlanReviewLogic.canPlace(year, month, day)) {
                note(getString(R.string.plan_review_friday)); return@pickDay
            }
            val input = EditText(this)
            AlertDialog.Builder(this)
                .setTitle(R.string.plan_review_add_title).setView(input)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val result = PlanReviewLogic.addRow(rows, day, input.text.toString(), year, month)
                    // A null result leaves rows and the note untouched.
                    if (result != null) { rows = result; note(""); refreshList() }
                }.setNegativeButton(R.string.cancel, null).show()
        }
    }

    // ✔ Use this plan → hand the final plan + chosen format back to the caller.
    private fun onProceed() {
        // The plan goes back as a day→text map built from the current rows, whatever order the
        // list shows.
        val final = PlanReviewLogic.mapFromRows(rows)
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_ACTIVITIES, PlanReviewLogic.encodeMap(final))
            .putExtra(EXTRA_FORMAT, formatChoice))
        finish()
    }

    private inner class ReviewAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        /**
         * The id is the position, so it shifts when rows are added, moved or deleted.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_plan_review, parent, false)
            val row = rows[position]
            view.findViewById<TextView>(R.id.tvReviewDate).text =
                PlanReviewLogic.dateLabel(year, month, row.day)
            view.findViewById<TextView>(R.id.tvReviewText).text = row.text
            // Listeners are set again on every bind because convertView is recycled. Each click
            // must use the position this view now shows, not the one it was first inflated for.
            view.findViewById<Button>(R.id.btnReviewMove).setOnClickListener { onMove(position) }
            view.findViewById<Button>(R.id.btnReviewDelete).setOnClickListener { onDelete(position) }
            return view
        }
    }
}
