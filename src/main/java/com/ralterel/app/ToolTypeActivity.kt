/*
 * Shows the stored tool records of one date folder and one type, sorted by name, and opens a
 * record's detail screen when its row is tapped. onCreate reads the extras and builds a heading,
 * an empty-state label and a list. onResume reloads from ToolStore each time the screen comes
 * back. It replaces items and the adapter rows together, so a row index is also an index into
 * items.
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

/**
 * The records of one date folder and one type (extras "date", the display label, and "type",
 * TOOL or EQUIPMENT), by name; a tap opens the item.
 */
class ToolTypeActivity : BaseActivity() {
    private var date: String = ""
    private var type: String = TYPE_TOOL
    private var items: List<ToolItem> = emptyList()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        date = intent.getStringExtra(EXTRA_DATE).orEmpty()
        // A missing type falls back to TOOL, and any value other than EQUIPMENT shows the tools
        // folder label and the tool records.
        type = intent.getStringExtra(EXTRA_TYPE) ?: TYPE_TOOL
        val folder = getString(if (type == TYPE_EQUIPMENT) R.string.tool_folder_equipment else R.string.tool_folder_tools)

        val layout = ToolUi.column(this)
        layout.addView(ToolUi.label(this, "$date · $folder", 22f))
        emptyText = ToolUi.label(this, getString(R.string.tool_no_items), 16f)
        layout.addView(emptyText)
        val list = ListView(this).apply {
            // A height of 0 with weight 1 gives the list all the height the two labels above it
            // leave.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        // The adapter starts empty; refreshList fills it from onResume, which always runs after
        // onCreate.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        list.adapter = adapter
        // Rows are mapped from items in the same order.
        list.setOnItemClickListener { _, _, index, _ ->
            items.getOrNull(index)?.let {
                startActivity(Intent(this, ToolDetailActivity::class.java).putExtra(ToolDetailActivity.EXTRA_CODE, it.code))
            }
        }
        layout.addView(list)
        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so edits, deletions and regenerated codes show.
        refreshList()
    }

    /**
     * Names are compared lower-cased, so "drill" and "Drill" sort next to each other whatever
     * their case.
     */
    private fun refreshList() {
        // The same split as the date folder's counts: anything that is not EQUIPMENT is a tool.
        items = ToolStore(filesDir).load()
            .filter { ToolDates.displayDate(it, getString(R.string.tool_no_date)) == date }
            .filter { (it.displayType() == TYPE_EQUIPMENT) == (type == TYPE_EQUIPMENT) }
            .sortedBy { it.name.lowercase() }
        adapter.clear()
        adapter.addAll(items.map { "${it.name} \u2014 ${it.code}" })
        adapter.notifyDataSetChanged()
        // The empty-state label shows only when no record matched both the date and the type.
        emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        const val EXTRA_DATE = "date"
        const val EXTRA_TYPE = "type"
        const val TYPE_TOOL = "TOOL"
        const val TYPE_EQUIPMENT = "EQUIPMENT"
    }
}
