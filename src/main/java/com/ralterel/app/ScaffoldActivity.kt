/*
 * Shows a scaffolding catalogue loaded once in onCreate through a single list adapter that
 * switches between types and components according to the showTypes flag. Tab clicks flip the flag,
 * re-bold the tabs and ask the adapter to rebind. A row tap maps its position into whichever list
 * is showing and starts ScaffoldEntryActivity with kind and id extras. When the catalogue loads as
 * null, an empty message shows and the list has no rows.
 */
package com.ralterel.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * Scaffolding catalogue. Two tabs: Types / Components, each a list of
 * image+name rows; tapping a row opens ScaffoldEntryActivity.
 *
 * The "Scaffolding Books" button opens KnowledgeActivity on the scaffolding
 * section.
 */
class ScaffoldActivity : BaseActivity() {

    /**
     * Null when no catalogue was loaded; getCount, getView and the click listener check it before
     * use.
     */
    private var data: ScaffoldData? = null
    /**
     * Read by the adapter and the click listener, so every change must be followed by
     * notifyDataSetChanged to keep rows and taps in step.
     */
    private var showTypes = true
    /**
     * The tab listeners use this, but they only run on a click, after it is assigned further down
     * in onCreate.
     */
    private lateinit var adapter: ScaffoldAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scaffold)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.scaffoldHeader))

        // A null result is treated as no catalogue and shows the empty message.
        data = ScaffoldImages.loadCatalog(this)
        findViewById<TextView>(R.id.tvScaffoldEmpty).visibility =
            if (data == null) View.VISIBLE else View.GONE

        // "Scaffolding Books" deep-link into the Knowledge Centre.
        findViewById<Button>(R.id.btnScaffoldBooks).setOnClickListener {
            startActivity(Intent(this, KnowledgeActivity::class.java)
                .putExtra("knowledge_section", "scaffolding"))
        }

        val tabTypes = findViewById<Button>(R.id.btnTabTypes)
        val tabComponents = findViewById<Button>(R.id.btnTabComponents)
        // Bolds whichever tab matches showTypes and unbolds the other.
        fun refreshTabs() {
            tabTypes.typeface = if (showTypes) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tabComponents.typeface = if (showTypes) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
        }
        tabTypes.setOnClickListener {
            showTypes = true; refreshTabs(); adapter.notifyDataSetChanged()
        }
        tabComponents.setOnClickListener {
            showTypes = false; refreshTabs(); adapter.notifyDataSetChanged()
        }
        // Sets the initial bold state, Types, before any click.
        refreshTabs()

        adapter = ScaffoldAdapter()
        val list = findViewById<ListView>(R.id.lvScaffold)
        list.adapter = adapter
        // The position is looked up in the list selected by showTypes at tap time; getOrNull
        // ignores positions outside it.
        list.setOnItemClickListener { _, _, position, _ ->
            val d = data ?: return@setOnItemClickListener
            if (showTypes) d.types.getOrNull(position)?.let {
                openEntry("type", it.id)
            } else d.components.getOrNull(position)?.let {
                openEntry("component", it.id)
            }
        }
    }

    /**
     * The kind strings passed here equal the companion constants.
     */
    private fun openEntry(kind: String, id: String) {
        startActivity(Intent(this, ScaffoldEntryActivity::class.java)
            .putExtra("scaffold_kind", kind)
            .putExtra("scaffold_id", id))
    }

    private inner class ScaffoldAdapter : BaseAdapter() {
        override fun getCount(): Int {
            val d = data ?: return 0
            return if (showTypes) d.types.size else d.components.size
        }
        override fun getItem(position: Int): Any {
            val d = data!!
            return if (showTypes) d.types[position] else d.components[position]
        }
        /**
         * Row ids are just positions, so they are not stable across a tab switch.
         */
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the list offers one instead of inflating a new view.
            val v = convertView
                ?: layoutInflater.inflate(R.layout.item_scaffold, parent, false)
            // Returns the row unfilled when there is no catalogue.
            val d = data ?: return v
            val name: String
            val image: String
            if (showTypes) {
                val t = d.types[position]; name = t.name; image = t.image
            } else {
                val c = d.components[position]; name = c.name; image = c.image
            }
            v.findViewById<TextView>(R.id.tvScaffoldName).text = name
            // The thumbnail is decoded on every bind; this class keeps no cache.
            v.findViewById<ImageView>(R.id.ivScaffoldThumb)
                .setImageBitmap(ScaffoldImages.decode(this@ScaffoldActivity, image, 216))
            return v
        }
    }

    companion object {
        const val EXTRA_KIND_TYPE = "type"
        const val EXTRA_KIND_COMPONENT = "component"
    }
}
