package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared shell for the two studio splashes (document + report). The only
 * per-studio differences are copy and what function the button-box opens.
 */
abstract class StudioBoxActivity : BaseActivity() {

    /** Studio key; "report" selects the report studio. */
    protected abstract val studio: String

    /**
     * Any studio value other than "report" falls through to the document studio.
     */
    protected val isReport get() = studio == "report"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the bars attach and before any findViewById lookup.
        setContentView(R.layout.activity_studio_box)
        // Report studio sits on bottom-nav tab 1, document studio on tab 0.
        if (isReport) BottomNav.attach(this, 1)
        else BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        findViewById<TextView>(R.id.tvStudioTitle).setText(
            if (isReport) R.string.studio_report_title else R.string.studio_document_title)
        findViewById<TextView>(R.id.tvStudioSub).setText(
            if (isReport) R.string.studio_report_sub else R.string.studio_document_sub)

        val btnGenerate = findViewById<Button>(R.id.btnStudioGenerate)
        btnGenerate.setText(if (isReport) R.string.gen_reports_title else R.string.studio_generate_documents)
        btnGenerate.setOnClickListener {
            // Passes the studio key on so the form opens in the same studio.
            startActivity(Intent(this, StudioFormActivity::class.java)
                .putExtra("form_studio", studio))
        }

        // Document library — document studio only.
        val btnTemplates = findViewById<Button>(R.id.btnStudioDocLibrary)
        // Without this branch the button keeps its layout-defined visibility and has no click
        // action.
        if (!isReport) {
            btnTemplates.visibility = View.VISIBLE
            btnTemplates.setOnClickListener { startActivity(Intent(this, DocLibraryActivity::class.java)) }
        }

        val btnLibrary = findViewById<Button>(R.id.btnStudioLibrary)
        btnLibrary.setText(if (isReport) R.string.lib_title else R.string.studio_vault_title)
        btnLibrary.setOnClickListener {
            // Report Library vs document vault.
            startActivity(Intent(this,
                if (isReport) ReportLibraryActivity::class.java
                else DocumentVaultActivity::class.java))
        }

        // Give every studio door the same square size.
        makeDoor(btnGenerate)
        makeDoor(btnLibrary)
        // The document library button is only sized when it was shown above.
        if (!isReport) makeDoor(btnTemplates)
    }

    /** Square the door, center it and apply the circle styling. */
    private fun makeDoor(btn: Button) {
        // 150 dp in pixels; at density 2.0 this is 300 px.
        val dp = (150 * resources.displayMetrics.density).toInt()
        (btn.layoutParams as LinearLayout.LayoutParams).apply {
            // Equal width and height keep the door square; the cast needs a LinearLayout parent.
            width = dp; height = dp; gravity = Gravity.CENTER_HORIZONTAL
        }.let { btn.layoutParams = it }
        btn.gravity = Gravity.CENTER
        btn.tag = "circle-door"
        CircleUi.styleButton(this, btn, circle = true)
    }
}
