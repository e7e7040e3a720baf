/*
 * Lists the stored items grouped by display date, with each row showing a date and its item count,
 * and opens the date screen for a tapped row. onCreate installs an empty adapter, and onResume
 * reloads from storage every time the screen returns, replacing dates and the adapter rows
 * together. This keeps both in the same order for the click handler. The empty label is shown only
 * when there are no groups.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class ToolFolderActivity : BaseActivity() {

    private lateinit var empty: TextView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept parallel to the adapter rows: the row labels include counts, while this list holds the
     * bare date that is passed on as the extra.
     */
    private lateinit var dates: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ToolUi.column(this)
        root.addView(ToolUi.label(this, getString(R.string.tool_barcode_records), 22f))
        empty = ToolUi.label(this, getString(R.string.tool_no_items), 16f)
        root.addView(empty)

        val list = ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            // The qualified assignment sets the activity's field rather than the ListView's
            // adapter property, so refreshDates can refill it later.
            this@ToolFolderActivity.adapter = ArrayAdapter(this@ToolFolderActivity, android.R.layout.simple_list_item_1, mutableListOf<String>())
            setAdapter(this@ToolFolderActivity.adapter)
            // dates is first assigned in onResume, which runs after onCreate and before any tap
            // can reach this handler.
            setOnItemClickListener { _, _, index, _ ->
                startActivity(Intent(this@ToolFolderActivity, ToolDateActivity::class.java)
                    .putExtra(ToolDateActivity.EXTRA_DATE, dates[index]))
            }
        }
        root.addView(list)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        refreshDates()
    }

    private fun refreshDates() {
        val noDate = getString(R.string.tool_no_date)
        val items = ToolStore(filesDir).load()
        val groups = ToolDates.dateGroups(items, noDate)
        dates = groups.map { it.first }
        val labels = groups.map { (date, group) -> "$date (${group.size})" }
        adapter.clear()
        adapter.addAll(labels)
        adapter.notifyDataSetChanged()
        empty.visibility = if (dates.isEmpty()) View.VISIBLE else View.GONE
    }
}
