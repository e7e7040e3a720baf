/*
 * Builds a scrollable screen in code with one dropdown per category of the active project's linked
 * format, each offering “Unused” and then the app elements. Each dropdown starts at the category's
 * effective element. Elements that no category resolves to are listed for information. Saving
 * writes every row's choice into the binding's mappings, stores the binding and closes the screen.
 * With no active project, no binding or no categories, only a notice is shown.
 */
package com.ralterel.app

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/**
 * Maps every attached-format category to an app element, or to “Unused”.
 * Each row starts at the category's effective element (TemplateMapFactory), or at “Unused”
 * when there is none.
 */
class MappingActivity : BaseActivity() {

    /**
     * Insertion order keeps the save loop in display order; a repeated category name keeps only
     * its last spinner.
     */
    private val spinners = LinkedHashMap<String, Spinner>()   // categoryName -> element picker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = App.store(this)
        val active = App.activeProject(this)
        val linked = active?.let { store.bindingFor(it.id) }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 28, 28, 28); setBackgroundColor(Color.parseColor("#F4F6F7")) }
        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)

        fun label(text: String, size: Float = 14f, bold: Boolean = false) = TextView(this).apply {
            this.text = text; textSize = size; setTextColor(Color.parseColor("#00263E")); if (bold) typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 18 }
        }
        root.addView(label("Category mapping", 19f, true))

        // Returning here leaves only the heading and notice, with no save button.
        if (linked == null || linked.categories.isEmpty()) {
            root.addView(label("No attached format with categories for the active project.")); return
        }

        root.addView(label("Format: ${linked.fileName}\nMatch each of the format's categories to an app element. “Unused” leaves that row empty in reports."))
        // “Unused” is a valid chosen state, first in the list; the app elements follow.
        val options = listOf("— Unused —") + Vocab.ELEMENTS
        for (cat in linked.categories) {
            root.addView(label(cat, 15f, true))
            val spin = Spinner(this).apply {
                adapter = ArrayAdapter(this@MappingActivity, android.R.layout.simple_spinner_dropdown_item, options)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // Preselect the effective element; a category without one shows “Unused”.
            val eff = TemplateMapFactory.effectiveElement(cat, linked.mappings)
            // An effective element that is not among the options gives indexOf -1, which is raised
            // to 0, so the row shows “Unused” rather than throwing.
            spin.setSelection(eff?.let { options.indexOf(it).coerceAtLeast(0) } ?: 0)
            spinners[cat] = spin
            root.addView(spin)
        }
        // App elements with no category row (informational).
        val mapped = linked.categories.mapNotNull { TemplateMapFactory.effectiveElement(it, linked.mappings) }.toSet()
        val missing = Vocab.ELEMENTS.filter { it !in mapped }
        if (missing.isNotEmpty()) {
            root.addView(label("App elements with no row in this format (their observations will be listed before generating and left out of the file):\n${missing.joinToString(", ")}"))
        }

        root.addView(Button(this).apply {
            text = "SAVE MAPPING"
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 30 }
            setOnClickListener {
                // “Unused” is stored as a blank mapping.
                spinners.forEach { (cat, spin) -> val v = spin.selectedItem as String; linked.mappings += cat to (if (v == "— Unused —") "" else v) }
                // The same binding object read at start, now with updated mappings, is handed back
                // to the store.
                store.setBinding(linked)
                Toast.makeText(this@MappingActivity, "Mapping saved", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }
}
