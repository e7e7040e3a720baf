/*
 * Shows one date's records split into two folders, tools and equipment, and opens the type screen
 * for the chosen folder. The date arrives as an intent extra and is compared with each stored
 * item's display date, so undated items match when the extra equals the no-date string. Counts are
 * computed once in onCreate and are not refreshed when the activity resumes.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView

class ToolDateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val date = intent.getStringExtra(EXTRA_DATE).orEmpty()

        val root = ToolUi.column(this)
        root.addView(ToolUi.label(this, date, 22f))

        val all = ToolStore(filesDir).load().filter {
            ToolDates.displayDate(it, getString(R.string.tool_no_date)) == date
        }
        // Any item not typed EQUIPMENT counts as a tool, so the two counts sum to the filtered
        // total; the second element of each pair is the type key passed on.
        val folders = listOf(
            "📁 ${getString(R.string.tool_folder_tools)} (${all.count {
                it.displayType() != "EQUIPMENT"
            }})" to "TOOL",
            "📁 ${getString(R.string.tool_folder_equipment)} (${all.count {
                it.displayType() == "EQUIPMENT"
            }})" to "EQUIPMENT"
        )

        val list = ListView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            adapter = ArrayAdapter(
                this@ToolDateActivity,
                android.R.layout.simple_list_item_1,
                folders.map { it.first }.toMutableList()
            )
            // index maps straight into folders because the adapter rows were built from folders in
            // the same order.
            setOnItemClickListener { _, _, index, _ ->
                startActivity(
                    Intent(this@ToolDateActivity, ToolTypeActivity::class.java)
                        .putExtra(EXTRA_DATE, date)
                        .putExtra("type", folders[index].second)
                )
            }
        }
        root.addView(list)
        setContentView(root)
    }

    companion object {
        const val EXTRA_DATE = "date"
    }
}
