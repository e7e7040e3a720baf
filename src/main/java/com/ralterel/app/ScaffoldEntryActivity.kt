/*
 * Shows one catalog entry. It reads kind and id from the launching intent, loads the catalog, and
 * resolves either a type or a component. It then fills in the name, image, plain description and
 * shared note. Types also show bulleted key points and their standard, while for components those
 * four views are hidden. If the catalog fails to load or nothing matches, it shows a toast and
 * closes.
 */
package com.ralterel.app

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/**
 * Full-detail page for one scaffolding **type** or **component**. Receives the entry `kind`
 * (`"type"`, otherwise a component) and `id` via [EXTRA_KIND] / [EXTRA_ID].
 */
class ScaffoldEntryActivity : BaseActivity() {

    companion object {
        const val EXTRA_KIND = "scaffold_kind"
        const val EXTRA_ID = "scaffold_id"
    }

    override fun getNavParentClass(): Class<*>? = ScaffoldActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scaffold_entry)

        ThemeManager.applyHeader(this, findViewById(R.id.scaffoldEntryHeader))

        val kind = intent.getStringExtra(EXTRA_KIND)
        val id = intent.getStringExtra(EXTRA_ID) ?: ""
        val data = ScaffoldImages.loadCatalog(this)

        // At most one of these lookups runs: any kind other than "type", including a missing kind,
        // is looked up as a component.
        val type = if (kind == "type") data?.typeById(id) else null
        val component = if (kind != "type") data?.componentById(id) else null

        if (data == null || (type == null && component == null)) {
            // Bail out gracefully if the entry can't be resolved.
            Toast.makeText(this, R.string.scaffold_unavailable, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The check above ensures component is non-null whenever type is null, so these !! never
        // throw.
        val name = type?.name ?: component!!.name
        val image = type?.image ?: component!!.image
        val easy = type?.easy ?: component!!.easy

        findViewById<TextView>(R.id.tvEntryName).text = name
        // Decoded toward 1200 px wide; a failed decode yields null and the image stays empty.
        findViewById<ImageView>(R.id.ivEntryImage).setImageBitmap(ScaffoldImages.decode(this, image, reqPx = 1200))
        findViewById<TextView>(R.id.tvEntryEasy).text = easy

        val kpLabel = findViewById<TextView>(R.id.tvKeyPointsLabel)
        val kpText = findViewById<TextView>(R.id.tvEntryKeyPoints)
        val stdLabel = findViewById<TextView>(R.id.tvStandardLabel)
        val stdText = findViewById<TextView>(R.id.tvEntryStandard)

        if (type != null) {
            // Each key point becomes its own bulleted line, so ["Level base", "Lock castors"]
            // gives two lines, each starting with "•  ".
            kpText.text = type.keyPoints.joinToString("\n") { "•  $it" }
            stdText.text = type.standard
        } else {
            kpLabel.visibility = android.view.View.GONE
            kpText.visibility = android.view.View.GONE
            stdLabel.visibility = android.view.View.GONE
            stdText.visibility = android.view.View.GONE
        }

        findViewById<TextView>(R.id.tvEntryNote).text = data.note
    }
}
