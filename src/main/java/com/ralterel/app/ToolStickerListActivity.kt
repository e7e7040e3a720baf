/*
 * Lists the stored items whose display date equals the date passed in the intent, sorted by name
 * without regard to case. Tapping an item opens the sticker screen for that item's code. Each
 * resume rebuilds items and the adapter rows together, so they stay index-aligned for the click
 * handler.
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

class ToolStickerListActivity : BaseActivity() {
    private var date: String = ""
    private lateinit var items: List<ToolItem>
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves date empty, so the title is blank and only items whose display
        // date is empty are listed.
        date = intent.getStringExtra(EXTRA_DATE) ?: ""
        val layout = ToolUi.column(this)
        layout.addView(ToolUi.label(this, date, 22f))
        emptyText = ToolUi.label(this, getString(R.string.tool_no_items), 16f)
        layout.addView(emptyText)
        val list = ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, index, _ ->
            startActivity(Intent(this, ToolStickerActivity::class.java).putExtra("code", items[index].code))
        }
        layout.addView(list)
        setContentView(layout)
    }

    /**
     * Rebuilding on resume keeps the list current after edits made on other screens.
     */
    override fun onResume() {
        super.onResume()
        refreshList()
    }

    private fun refreshList() {
        // Only the items whose displayed date matches this folder, sorted by name
        items = ToolStore(filesDir).load()
            .filter { ToolDates.displayDate(it, getString(R.string.tool_no_date)) == date }
            .sortedBy { it.name.lowercase() }
            .toMutableList()
        adapter.clear()
        // For example, a name Box with type Large shows as Box — Large, while a blank type shows
        // just Box.
        adapter.addAll(items.map {
            val type = it.displayType()
            if (type.isBlank()) it.name else "${it.name} \u2014 $type"
        })
        adapter.notifyDataSetChanged()
        emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Key under which ToolStickerFolderActivity sends the chosen folder's date.
     */
    companion object { const val EXTRA_DATE = "date" }
}
