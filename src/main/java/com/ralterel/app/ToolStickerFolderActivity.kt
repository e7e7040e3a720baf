/*
 * Shows the stored items grouped by date, with each group's item count, and opens the per-date
 * list when a row is tapped. On every resume the groups are rebuilt from the store. The dates
 * field keeps the group keys in the same order as the adapter rows, so a tap position maps
 * straight back to its date.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class ToolStickerFolderActivity : BaseActivity() {
    /**
     * Group keys in the same order as the adapter rows. It is assigned in refreshDates, and the
     * list has no rows until then.
     */
    private lateinit var dates: List<String>
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = ToolUi.column(this)
        layout.addView(ToolUi.label(this, getString(R.string.tool_barcode_stickers), 22f))
        emptyText = ToolUi.label(this, getString(R.string.tool_no_items), 16f)
        layout.addView(emptyText)
        val list = ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, index, _ ->
            startActivity(Intent(this, ToolStickerListActivity::class.java).putExtra(ToolStickerListActivity.EXTRA_DATE, dates[index]))
        }
        layout.addView(list)
        setContentView(layout)
    }

    /**
     * Reloading here picks up store changes made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        refreshDates()
    }

    private fun refreshDates() {
        // The no-date label passed here is the same one ToolStickerListActivity uses when it
        // filters by the date sent from this screen.
        val groups = ToolDates.dateGroups(ToolStore(filesDir).load(), getString(R.string.tool_no_date))
        dates = groups.map { it.first }
        adapter.clear()
        // Each row shows the date with the number of items recorded for it
        adapter.addAll(groups.map { "${it.first} (${it.second.size})" })
        adapter.notifyDataSetChanged()
        // The label only appears when the store yields no groups.
        emptyText.visibility = if (dates.isEmpty()) View.VISIBLE else View.GONE
    }
}
