/*
 * Shows every meeting in the order MeetingLogic gives and opens MeetingActivity, either for a
 * tapped meeting or, with no id extra, for a new one. refresh reloads the store's meetings into
 * `shown` on each resume and toggles the empty-state text. The adapter and the tap handler both
 * index that list. Each row gets a one-line summary built from the meeting's date, kind, linked
 * project, point count and open actions.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

/** List screen of all meetings.
 *
 *  Taps open [MeetingActivity] with the meeting's meeting_id; the "New meeting"
 *  button opens it with no id. */
class CompanionActivity : BaseActivity() {

    private lateinit var adapter: MeetingAdapter
    private var shown: List<Meeting> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.compHeader))

        adapter = MeetingAdapter()
        findViewById<ListView>(R.id.listMeetings).apply {
            adapter = this@CompanionActivity.adapter
            setOnItemClickListener { _, _, pos, _ ->
                val m = shown.getOrNull(pos) ?: return@setOnItemClickListener
                startActivity(Intent(this@CompanionActivity, MeetingActivity::class.java)
                    .putExtra(MeetingActivity.EXTRA_MEETING_ID, m.id))
            }
        }
        findViewById<View>(R.id.btnNewMeeting).setOnClickListener {
            // No meeting_id extra for a new meeting.
            startActivity(Intent(this, MeetingActivity::class.java))
        }
    }

    /**
     * Reloading on resume picks up meetings created or edited in MeetingActivity.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        shown = MeetingLogic.sorted(App.store(this).meetings)
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvEmpty).visibility =
            if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class MeetingAdapter : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            // The summary is rebuilt from a fresh builder on every call, so a recycled row never
            // keeps a previous meeting's text.
            val v = cv ?: layoutInflater.inflate(R.layout.item_meeting, parent, false)
            val m = shown[position]
            val store = App.store(this@CompanionActivity)

            v.findViewById<TextView>(R.id.tvTitle).text =
                m.title.ifBlank { getString(R.string.comp_untitled) }

            val bits = java.lang.StringBuilder()
            // Date / time only when entered.
            if (m.date.isNotBlank()) {
                bits.append(m.date)
                // A time is shown only together with a date; a time entered without a date is
                // dropped.
                if (m.time.isNotBlank()) bits.append(" ").append(m.time)
                bits.append(" · ")
            }
            // Any kind other than exactly "client", including a blank one, is labelled internal.
            bits.append(
                if (m.kind == "client") getString(R.string.comp_kind_client)
                else getString(R.string.comp_kind_internal)
            )
            // A blank projectId skips the lookup. A project that isn't found, or has a blank name,
            // adds no segment.
            val proj = if (m.projectId.isNotBlank()) store.project(m.projectId) else null
            val projName = proj?.name?.takeIf { it.isNotBlank() }
            if (projName != null) bits.append(" · ").append(projName)
            // For example, a dated client meeting with a named project, 3 points and 2 open
            // actions reads: date · client label · project name · 3 points · open-actions text.
            bits.append(" · ").append(m.points.size).append(" ")
                .append(getString(R.string.comp_points))
            // When there are zero open actions, the segment is left out.
            if (m.openActions > 0) {
                bits.append(" · ").append(getString(R.string.comp_open_actions, m.openActions))
            }
            v.findViewById<TextView>(R.id.tvMeta).text = bits.toString()
            return v
        }
    }
}
