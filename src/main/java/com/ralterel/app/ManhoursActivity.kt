/*
 * Shows the active project's safe man-hours figures, its manpower log and its LTI history,
 * rebuilding all of them from the store. onCreate resolves the active project and closes the
 * screen if there is none, then wires each button to a ManpowerUi dialog that gets refresh as its
 * completion callback. refresh re-reads the project, applies the auto carry, reloads manpower and
 * LTI data, and redraws every figure and both card lists from scratch. The entries field is state
 * shared with EntryAdapter: refresh sorts it newest first before the adapter turns positions into
 * cards.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Shows the active project's cumulative safe man-hours, its manpower log and its LTI history.
 */
class ManhoursActivity : BaseActivity() {

    /**
     * Null until onCreate resolves it; refresh swaps in a fresh copy from the store and finishes
     * the screen when it is gone, which is what the later project!! uses rely on.
     */
    private var project: Project? = null
    private lateinit var adapter: EntryAdapter
    /**
     * Holds the entries in the order the log shows; EntryAdapter reads it by position, so it must
     * be set by refresh before any card is built.
     */
    private var entries = listOf<ManpowerEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manhours)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.mhHeader))
        project = App.activeProject(this)
        // Returning here leaves the lateinit adapter unset, so onResume checks project for null
        // before calling refresh.
        if (project == null) { Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show(); finish(); return }

        findViewById<TextView>(R.id.mhProject).text = project!!.name.ifBlank { getString(R.string.unnamed_project) }
        adapter = EntryAdapter()

        // Every dialog gets refresh as its callback, so a saved change is redrawn straight away.
        findViewById<Button>(R.id.btnEditPrev).setOnClickListener {
            ManpowerUi.showPreviousDialog(this, App.store(this), project!!) { refresh() }
        }
        findViewById<Button>(R.id.btnChangeManpower).setOnClickListener {
            ManpowerUi.showTodayDialog(this, App.store(this), project!!.id) { refresh() }
        }
        findViewById<Button>(R.id.btnResetManpower).setOnClickListener {
            ManpowerUi.showResetDialog(this, App.store(this), project!!) { refresh() }
        }
        findViewById<Button>(R.id.btnAddEntry).setOnClickListener {
            ManpowerUi.showEntryDialog(this, App.store(this), project!!.id, null) { refresh() }
        }
        findViewById<Button>(R.id.btnRecordLti).setOnClickListener {
            ManpowerUi.showLtiDialog(this, App.store(this), project!!.id) { refresh() }
        }
    }

    /**
     * The first figures come from here, since onCreate does no drawing itself.
     */
    override fun onResume() { super.onResume(); if (project != null) refresh() }

    fun refresh() {
        val st = App.store(this)
        // Re-read the project from the store so that changes saved by the dialogs, such as opening
        // hours or a reset, appear. If the project no longer exists, project becomes null and the
        // screen closes.
        project = project?.id?.let { st.project(it) }
        if (project == null) { finish(); return }
        // Apply the AUTO manpower carry up to today, honouring the Settings toggle.
        st.applyAutoCarry(project!!.id, Dates.today(), App.manhoursAutoOn(this))
        // These reads come after applyAutoCarry, so carried entries show up in the totals and in
        // the log.
        val people = st.manpowerOf(project!!.id)
        val lti = st.ltiEventsOf(project!!.id)
        entries = people.sortedByDescending { it.date }

        findViewById<TextView>(R.id.mhSafe).text      = Manhours.fmt(Manhours.cumulativeSafe(project!!, people, lti))
        val estDays = Manhours.estimatedDays(project!!, people, lti)
        findViewById<TextView>(R.id.mhEstNote).apply {
            // The estimate note appears only for a positive day count; zero hides it.
            if (estDays > 0) {
                text = getString(R.string.mh_estimated_note, estDays); visibility = View.VISIBLE
            } else visibility = View.GONE
        }
        findViewById<TextView>(R.id.mhTotal).text     = Manhours.fmt(Manhours.totalWithOpening(project!!, people))
        findViewById<TextView>(R.id.mhPrevHours).text = Manhours.fmt(project!!.previousSafeHours)
        findViewById<TextView>(R.id.mhPrevAsOf).text  =
            if (project!!.previousSafeHours > 0.0) getString(R.string.mh_prev_asof, project!!.openingAsOf())
            else getString(R.string.mh_prev_not_set)
        val prevNote = findViewById<TextView>(R.id.mhPrevNote)
        val openingNote = project!!.previousSafeNote
        if (!openingNote.isNullOrBlank()) { prevNote.text = openingNote; prevNote.visibility = View.VISIBLE } else prevNote.visibility = View.GONE
        // A null result from daysSinceLti shows the no-LTI text instead of a number.
        findViewById<TextView>(R.id.mhDays).text      = Manhours.daysSinceLti(lti, Dates.today())?.toString() ?: getString(R.string.mh_no_lti)
        findViewById<TextView>(R.id.mhToday).text     = Manhours.manpowerOn(people, Dates.today())?.toString() ?: "–"

        // —— Summary card ——
        val todayEntry = Manhours.entryOn(people, Dates.today())
        findViewById<TextView>(R.id.mhCardCount).text = todayEntry?.headcount?.toString() ?: "–"
        // The OT part is added after a space only when the entry has overtime; with no entry for
        // today the none text is shown.
        findViewById<TextView>(R.id.mhCardSub).text = if (todayEntry != null) {
            getString(R.string.mh_entry_sub, todayEntry.headcount, fmtHours(todayEntry.hoursPerDay)) +
                if (todayEntry.hasOt) " " + getString(R.string.mh_entry_ot_part, todayEntry.otHeadcount, fmtHours(todayEntry.otHours)) else ""
        } else getString(R.string.mh_today_none)
        findViewById<TextView>(R.id.mhCardTodayFigure).text =
            getString(R.string.mh_today_figure, Manhours.fmt(Manhours.manhoursOn(people, Dates.today())))
        findViewById<TextView>(R.id.mhCardCumulative).text = Manhours.fmt(Manhours.cumulativeSafe(project!!, people, lti))

        // —— Manpower log ——
        val logWrap = findViewById<LinearLayout>(R.id.listEntries)
        // Both lists are rebuilt on every refresh, so old cards are cleared first to avoid
        // duplicates.
        logWrap.removeAllViews()
        val totalCards = entries.size
        // The 6 dp gap in pixels: a density of 2.0 gives 12 px, and 1.5 gives 9.
        val gap = (6 * resources.displayMetrics.density).toInt()
        // The adapter only serves as a card factory, and each call gets a null convertView, so
        // every entry inflates its own card inside a plain LinearLayout.
        for (i in 0 until totalCards) {
            val target = entries[i]
            val view = adapter.getView(i, null, logWrap)
            // target is captured on each pass, so a tap opens the edit dialog for that card's own
            // entry.
            view.setOnClickListener {
                ManpowerUi.showEntryDialog(this, App.store(this), project!!.id, target) { refresh() }
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Only the last card has no bottom margin; with three cards, indices 0 and 1 get the
            // gap.
            if (i < totalCards - 1) lp.bottomMargin = gap
            logWrap.addView(view, lp)
        }
        findViewById<TextView>(R.id.tvEntriesEmpty).visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE

        // —— LTI history ——
        val ltiList = findViewById<LinearLayout>(R.id.ltiList)
        ltiList.removeAllViews()
        // With no events, the placeholder note is shown and the loop below adds nothing.
        if (lti.isEmpty()) {
            val note = TextView(this).apply {
                text = getString(R.string.mh_no_lti_note)
                setTextColor(getColor(R.color.text_secondary)); textSize = 12f
            }
            ltiList.addView(note)
        }
        // Newest first
        val sortedLti = lti.sortedByDescending { it.date }
        for (event in sortedLti) {
            // LTI rows reuse the manpower card layout, with the hours slot showing the reset label
            // in red.
            val card = layoutInflater.inflate(R.layout.item_manpower, ltiList, false)
            card.findViewById<TextView>(R.id.tvEntryDate).text = getString(R.string.mh_lti_row_title, event.date)
            card.findViewById<TextView>(R.id.tvEntrySub).text =
                event.note.ifBlank { getString(R.string.mh_lti_row_sub_default) }
            card.findViewById<TextView>(R.id.tvEntryHours).apply {
                text = getString(R.string.mh_reset); setTextColor(getColor(R.color.critical_red))
            }
            // The event is removed only after confirmation; it is deleted by id, then refresh
            // recomputes every figure.
            card.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle(R.string.mh_remove_lti_title).setMessage(R.string.mh_remove_lti_body)
                    .setPositiveButton(R.string.mh_remove) { _, _ -> App.store(this).deleteLti(event.id); refresh() }
                    .setNegativeButton(R.string.cancel, null).show()
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Unlike the log, every LTI card gets the bottom gap, the last one included.
            lp.bottomMargin = gap
            ltiList.addView(card, lp)
        }
    }

    /**
     * Whole values print without a decimal part, so 8.0 gives "8" and 7.5 gives "7.5".
     */
    private fun fmtHours(h: Double): String = if (h == Math.floor(h)) h.toLong().toString() else h.toString()

    /**
     * Supplies one card per entry by position; getItemId is just the position, so ids move when
     * the order changes.
     */
    private inner class EntryAdapter : BaseAdapter() {
        override fun getCount() = entries.size
        override fun getItem(pos: Int) = entries[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_manpower, parent, false)
            val e = entries[pos]
            v.findViewById<TextView>(R.id.tvEntryDate).text = e.date
            // Headcount and hours; the "= X" total goes in tvEntryHours
            v.findViewById<TextView>(R.id.tvEntrySub).text =
                if (e.hasOt) getString(R.string.mh_entry_sub, e.headcount, fmtHours(e.hoursPerDay)) + " " + getString(R.string.mh_entry_ot_part, e.otHeadcount, fmtHours(e.otHours))
                else getString(R.string.mh_entry_sub, e.headcount, fmtHours(e.hoursPerDay))
            // The auto badge shows only when the normalised source equals "AUTO".
            v.findViewById<TextView>(R.id.tvEntryAuto).visibility =
                if (ManhoursAuto.normalise(e.source) == "AUTO") View.VISIBLE else View.GONE
            // The row total shows the entry's stored manhours value, not a product worked out
            // here.
            v.findViewById<TextView>(R.id.tvEntryHours).text = "= " + Manhours.fmt(e.manhours)
            return v
        }
        // Within the adapter this definition shadows the activity's fmtHours and formats the same
        // way.
        private fun fmtHours(h: Double): String = if (h == Math.floor(h)) h.toLong().toString() else h.toString()
    }
}
