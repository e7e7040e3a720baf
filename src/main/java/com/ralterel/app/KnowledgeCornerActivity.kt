/*
 * Lists the knowledge corner entries in KnowledgeCorner.ENTRIES order and opens the matching
 * screen on tap. The adapter and the click handler both index that same list, so a row position
 * maps straight to its entry. Standards opens with a corner origin extra, and every other entry
 * opens the scaffold screen. Titles, subtitles and surface styling are all chosen per entry when a
 * row is bound.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

class KnowledgeCornerActivity : BaseActivity() {

    private lateinit var adapter: CornerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_corner)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        findViewById<TextView>(R.id.tvCornerTitle).setText(R.string.knowledge_corner_title)
        findViewById<TextView>(R.id.tvCornerSub).setText(R.string.knowledge_corner_sub)

        adapter = CornerAdapter()
        val list = findViewById<ListView>(R.id.listCornerSections)
        list.adapter = adapter
        // pos comes from rows the adapter counts from ENTRIES, so it stays within the list.
        list.setOnItemClickListener { _, _, pos, _ ->
            openEntry(KnowledgeCorner.ENTRIES[pos])
        }
    }

    private fun openEntry(entry: String) {
        when (entry) {
            // Only standards gets the nav_origin extra; the scaffold screen is opened without it.
            KnowledgeCorner.STANDARDS ->
                startActivity(Intent(this, StandardsActivity::class.java)
                    .putExtra("nav_origin", "corner"))
            else ->
                startActivity(Intent(this, ScaffoldActivity::class.java))
        }
    }

    /**
     * Any entry other than standards, GUIDE included, gets the scaffolding strings; subRes follows
     * the same rule.
     */
    private fun titleRes(entry: String) = when (entry) {
        KnowledgeCorner.STANDARDS -> R.string.tile_standards
        else -> R.string.tile_scaffolding
    }

    private fun subRes(entry: String) = when (entry) {
        KnowledgeCorner.STANDARDS -> R.string.tile_standards_sub
        else -> R.string.tile_scaffolding_sub
    }

    private inner class CornerAdapter : BaseAdapter() {
        override fun getCount() = KnowledgeCorner.ENTRIES.size
        override fun getItem(position: Int) = KnowledgeCorner.ENTRIES[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView
                ?: layoutInflater.inflate(R.layout.item_corner_section, parent, false)
            val entry = KnowledgeCorner.ENTRIES[position]
            row.findViewById<TextView>(R.id.tvCornerName).setText(titleRes(entry))
            row.findViewById<TextView>(R.id.tvCornerSectionSub).setText(subRes(entry))
            // Styling uses a key for each entry, such as corner:standards, and is given the name
            // and subtitle views.
            CircleUi.styleSurface(
                this@KnowledgeCornerActivity,
                row,
                "corner:$entry",
                row.findViewById(R.id.tvCornerName),
                row.findViewById(R.id.tvCornerSectionSub)
            )
            // Set on every bind, so a recycled row always shows a white arrow.
            row.findViewById<TextView>(R.id.tvCornerArrow).setTextColor(0xFFFFFFFF.toInt())
            return row
        }
    }
}
