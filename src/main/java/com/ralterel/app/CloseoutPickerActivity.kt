/*
 * Lists the active project's open observations and reloads them on every resume, so changes made
 * in ObsEditActivity show up on return. refresh replaces the shared `shown` list and tells
 * OpenAdapter to redraw. The adapter and the click listener both index that same list, so a row
 * position always matches the data last loaded. With no active project, the screen shows a toast
 * and closes.
 */
package com.ralterel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/** Lists the active project's open observations; tapping a row opens it in
 *  [ObsEditActivity]. */
class CloseoutPickerActivity : BaseActivity() {

    private lateinit var adapter: OpenAdapter
    /**
     * This snapshot is only ever replaced as a whole in refresh, never changed in place, so the
     * adapter and the click handler stay consistent.
     */
    private var shown: List<Observation> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closeout_picker)
        adapter = OpenAdapter()
        findViewById<ListView>(R.id.listOpen).apply {
            adapter = this@CloseoutPickerActivity.adapter
            setOnItemClickListener { _, _, pos, _ ->
                val o = shown.getOrNull(pos) ?: return@setOnItemClickListener
                startActivity(Intent(this@CloseoutPickerActivity, ObsEditActivity::class.java)
                    .putExtra(ObsEditActivity.EXTRA_OBS_ID, o.id))
            }
        }
    }

    /**
     * Reloading here rather than in onCreate lets observations closed in the opened editor drop
     * off the list on return.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        val p = App.activeProject(this)
        if (p == null) {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            // Returning right after finish keeps the rest of refresh from running without a
            // project.
            finish(); return
        }
        findViewById<TextView>(R.id.tvPickerProject).text =
            p.name.ifBlank { getString(R.string.unnamed_project) }
        shown = App.store(this).openObservationsOf(p.id)
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.tvPickerEmpty).visibility =
            if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class OpenAdapter : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            // A recycled row is reused, so every view below is set on every path to clear values
            // left from another observation.
            val v = cv ?: layoutInflater.inflate(R.layout.item_observation, parent, false)
            val o = shown[position]
            val store = App.store(this@CloseoutPickerActivity)

            v.findViewById<TextView>(R.id.tvTitle).text = "#${o.itemNo}  •  ${o.element}"
            v.findViewById<TextView>(R.id.tvText).text = o.observationText
            val meta = StringBuilder(Dates.dayOf(o.createdAt))
            if (o.responsible.isNotBlank()) meta.append("  •  ").append(o.responsible)
            meta.append("  •  ").append(o.risk)
            if (o.targetDate.isNotBlank()) meta.append("  •  ").append(getString(R.string.meta_due, o.targetDate))
            v.findViewById<TextView>(R.id.tvMeta).text = meta.toString()

            // Overdue is judged against today when the row is drawn, so the pill can change on a
            // later redraw without any data change.
            val overdue = o.isOverdue(Dates.today())
            v.findViewById<TextView>(R.id.tvStatus).apply {
                text = if (overdue) getString(R.string.pill_overdue) else getString(R.string.pill_open)
                setTextColor(if (overdue) Color.parseColor("#B3261E") else Color.parseColor("#00263E"))
                // The pill styling reads the text colour just set, so setTextColor has to come
                // first.
                ThemeManager.styleStatusPill(this@CloseoutPickerActivity, this, currentTextColor)
            }

            val iv = v.findViewById<ImageView>(R.id.ivThumb)
            val f = store.photoFile(o.photoRel)
            // A thumbnail needs both a non-empty relative path and an existing file. Otherwise the
            // else branch clears the image and the click, so a reused row can't open another
            // item's photo.
            if (o.photoRel.isNotEmpty() && f.exists()) {
                iv.setImageBitmap(PhotoUtil.thumb(f))
                iv.setOnClickListener {
                    PhotoViewActivity.open(this@CloseoutPickerActivity, f,
                        "RalteRel_item${o.itemNo}_before.jpg",
                        "Item #${o.itemNo} — ${getString(R.string.detail_photo_label)}")
                }
            } else {
                iv.setImageBitmap(null)
                iv.setOnClickListener(null)
            }
            return v
        }
    }
}
