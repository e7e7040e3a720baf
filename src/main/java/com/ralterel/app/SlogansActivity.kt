/*
 * Lists the built-in and user-added safety slogans, and lets the user choose which are selected,
 * add custom slogans, delete their own, and restyle a row from a long-press picker. The selection
 * is kept in app preferences and the custom slogans in the app store. Every handler writes to one
 * of these and then calls refreshAll, so the adapter re-reads the rows and the selection from
 * scratch. The activity itself caches no list. The hint view appears only while exactly one slogan
 * is selected.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/** Manage the safety slogans (pick, add / delete own). */
class SlogansActivity : BaseActivity() {
    /**
     * Assigned in onCreate before the ListView is wired to it; reading it earlier throws.
     */
    private lateinit var adapter: SloganAdapter

    private fun customs() = App.store(this).customSloganPairs()

    /**
     * Rebuilt on every call as id-then-text pairs, so tap positions and adapter positions index
     * the same fresh list.
     */
    private fun rows(): List<Pair<String, String>> = SafetySlogans.entries(customs())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slogans)
        adapter = SloganAdapter()
        findViewById<ListView>(R.id.lvSlogans).apply {
            adapter = this@SlogansActivity.adapter
            // A tap anywhere on a row toggles that row's id, then redraws both the list and the
            // hint.
            setOnItemClickListener { _, _, pos, _ ->
                val id = rows()[pos].first
                SafetySlogans.toggle(App.prefs(this@SlogansActivity), id, customs())
                refreshAll()
            }
        }
        findViewById<Button>(R.id.btnAddSlogan).setOnClickListener { showAddSlogan() }
        // Set once here, because refreshAll runs only after a change.
        refreshHint()
    }

    fun refreshAll() { adapter.notifyDataSetChanged(); refreshHint() }

    private fun refreshHint() {
        val n = SafetySlogans.selectedIds(App.prefs(this), customs()).size
        // For example, one selected shows the hint, while zero or two hide it.
        findViewById<TextView>(R.id.tvSloganOneHint).visibility = if (n == 1) View.VISIBLE else View.GONE
    }

    private fun showAddSlogan() {
        val input = EditText(this).apply { hint = getString(R.string.slogan_add_title) }
        AlertDialog.Builder(this)
            .setTitle(R.string.slogan_add_title)
            .setView(input)
            .setPositiveButton(R.string.slogan_add) { _, _ ->
                val text = input.text.toString().trim()
                // Text made only of whitespace trims to empty, so it gets a warning and nothing is
                // stored.
                if (text.isEmpty()) {
                    Toast.makeText(this, R.string.slogan_empty, Toast.LENGTH_LONG).show()
                } else {
                    App.store(this).addCustomSlogan(text)
                    Toast.makeText(this, R.string.slogan_added, Toast.LENGTH_SHORT).show()
                    refreshAll()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteSlogan(id: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.slogan_delete_title)
            .setMessage(R.string.slogan_delete_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (App.store(this).deleteCustomSlogan(id)) {
                    // Only runs when the store confirms the delete; the selection is then
                    // recomputed without that id and written back as CSV, with customs() already
                    // lacking the deleted slogan.
                    val p = App.prefs(this)
                    val next = SafetySlogans.afterCustomDelete(
                        SafetySlogans.selectedIds(p, customs()), id)
                    p.edit().putString("slogan_selected_csv",
                        SafetySlogans.encode(next, customs())).apply()
                }
                // Redraws even when the store refused the delete.
                refreshAll()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    inner class SloganAdapter : BaseAdapter() {
        override fun getCount(): Int = rows().size
        override fun getItem(position: Int): Any = rows()[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows keep their old state, so each view below is reset for this position.
            val row = convertView
                ?: layoutInflater.inflate(R.layout.item_slogan, parent, false)
            val (id, text) = rows()[position]
            val custom = SafetySlogans.isCustomId(id)
            val selected = SafetySlogans.selectedIds(App.prefs(this@SlogansActivity), customs())

            val tvText = row.findViewById<TextView>(R.id.tvSloganText)
            tvText.text = text
            CircleUi.styleSurface(this@SlogansActivity, row, "slogan:$id", tvText, null,
                selected.contains(id))

            row.findViewById<TextView>(R.id.tvSloganMine).visibility =
                if (custom) View.VISIBLE else View.GONE

            row.findViewById<TextView>(R.id.btnSloganDelete).apply {
                visibility = if (custom) View.VISIBLE else View.GONE
                // Removing the listener on built-in rows stops a recycled custom row from still
                // opening the delete dialog.
                setOnClickListener(if (custom) View.OnClickListener { confirmDeleteSlogan(id) } else null)
            }

            val cb = row.findViewById<CheckBox>(R.id.cbSloganPick)
            // Detaching first keeps the programmatic isChecked change from saving under the
            // recycled row's previous id.
            cb.setOnCheckedChangeListener(null)
            cb.isChecked = id in selected
            cb.buttonTintList = ColorStateList.valueOf(Color.WHITE)
            cb.setOnCheckedChangeListener { _, checked ->
                SafetySlogans.setSelected(App.prefs(this@SlogansActivity), id, checked, customs())
                refreshAll()
            }

            row.setOnLongClickListener {
                CircleUi.showPicker(this@SlogansActivity, "slogan:$id") { refreshAll() }
                // Returning true consumes the long press, so no item click follows it.
                true
            }
            return row
        }
    }

    override fun getNavParentClass() = SiteToolsActivity::class.java
}
