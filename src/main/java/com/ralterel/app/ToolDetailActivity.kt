/*
 * Shows one stored tool, found by the code in the launching intent, on a screen built entirely in
 * code inside a ScrollView. It draws the photo and a label bitmap, then detail rows, then action
 * buttons for sharing, downloading, printing, regenerating, editing and deleting. Choosing a label
 * design saves the item through ToolStore before the label is redrawn. Regenerating saves a label
 * for the new code and reopens this screen with that code. onResume reloads the item and recreates
 * the screen when the stored copy differs, so edits made on other screens show on return.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Toast

class ToolDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent key for the tool code, used both to open this screen and to open the report and
         * form screens.
         */
        const val EXTRA_CODE = "code"
        /**
         * Authority string handed to shareLabel when the label is shared.
         */
        const val FILE_AUTHORITY = "com.ralterel.app.fileprovider"
    }

    /**
     * Set only after the lookup in onCreate succeeds, and replaced whenever a label design is
     * chosen.
     */
    private lateinit var item: ToolItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string and is looked up like any other code.
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        val found = ToolStore(filesDir).findByCode(code)
        // On an unknown code the screen closes before item is assigned, which is why onResume
        // checks isInitialized.
        if (found == null) {
            Toast.makeText(this, getString(R.string.tool_code_not_found), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        item = found

        val col = ToolUi.column(this)

        col.addView(ToolUi.label(this, item.name, sizeSp = 22f))

        // Main photo — fixed fit-center container. Long-press to download report.
        val store = ToolStore(filesDir)
        val photoBytes = store.photoBytes(item.code)
        var photoBmp: android.graphics.Bitmap? = null
        if (photoBytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, so the view can end up
            // empty and the long-press then passes null.
            photoBmp = android.graphics.BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size)
            col.addView(
                android.widget.ImageView(this).apply {
                    // Fixed 600 px height; FIT_CENTER scales the photo to fit without cropping.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600)
                    scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                    setImageBitmap(photoBmp)
                    setOnLongClickListener {
                        // Returning true consumes the long-press so no normal click follows.
                        showReportDownloadOption(photoBmp)
                        true
                    }
                }
            )
        } else {
            col.addView(ToolUi.label(this, getString(R.string.tool_no_photo), sizeSp = 16f))
        }

        // Barcode label. Long-press to download report.
        val labelView = android.widget.ImageView(this).apply {
            // Taller fixed 900 px box for the rendered label.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900)
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setOnLongClickListener {
                // Uses the same decoded photo as the photo view, or null when there is no photo.
                showReportDownloadOption(photoBmp)
                true
            }
        }
        val logo = ToolSettings.logoBitmap(this)
        val projectName = ToolSettings.projectName(this)
        // Reads the var item on each call, so after a design change it renders the updated design.
        fun refreshLabel() {
            labelView.setImageBitmap(ToolBarcodeBitmap.renderLabelFor(item, logo, projectName))
        }
        refreshLabel()
        col.addView(labelView)

        // Label-design switcher (ring / square / rectangle).
        col.addView(ToolUi.label(this, getString(R.string.tool_label_design), sizeSp = 16f))
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        val designButtons = mutableMapOf<String, android.widget.Button>()
        // Three design keys, one button each; any other key falls back to the ring name when text
        // is built.
        for (d in listOf("ring", "square", "rect")) {
            val btn = ToolUi.button(this, "") {
                // The new design is saved before the label is redrawn, so the stored item and the
                // shown label match.
                item = item.copy(labelDesign = d)
                ToolStore(filesDir).upsert(item)
                // Refresh button labels to show the selection check.
                designButtons.forEach { (k, b) ->
                    val mark = if (k == d) "✓ " else ""
                    val name = when (k) {
                        "square" -> getString(R.string.tool_design_square)
                        "rect" -> getString(R.string.tool_design_rect)
                        else -> getString(R.string.tool_design_ring)
                    }
                    b.text = "$mark$name"
                }
                refreshLabel()
            }.apply {
                // Zero width with weight 1 splits the row evenly among the three buttons.
                val lp = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                lp.setMargins(8, 12, 8, 12)
                layoutParams = lp
            }
            designButtons[d] = btn
            row.addView(btn)
        }
        col.addView(row)

        // Now force-refresh button texts to include the proper checks based
        // on current saved design.
        designButtons.forEach { (k, v) ->
            val mark = if (k == item.labelDesign) "✓ " else ""
            val name = when (k) {
                "square" -> getString(R.string.tool_design_square)
                "rect" -> getString(R.string.tool_design_rect)
                else -> getString(R.string.tool_design_ring)
            }
            v.text = "$mark$name"
        }

        // Skips blank values. Project name and defect are added outside this helper, so those two
        // lines always appear.
        fun row(label: String, value: String) {
            if (value.isNotBlank()) col.addView(
                ToolUi.label(this, "$label: $value", sizeSp = 16f)
            )
        }
        row(getString(R.string.tool_field_code), item.code)
        row(getString(R.string.tool_field_model), item.model)
        // Shown even when projectName is blank.
        col.addView(ToolUi.label(this, "${getString(R.string.tool_project_name)}: $projectName", sizeSp = 16f))
        // Show the generation date alongside the project. Hidden when unknown.
        if (item.createdDate.isNotBlank()) {
            // Hidden when createdDate is blank.
            col.addView(ToolUi.label(this, "${getString(R.string.tool_generated_on)}: ${formatDisplayDate(item.createdDate)}", sizeSp = 16f))
        }
        row(getString(R.string.tool_field_category), item.category)
        row(getString(R.string.tool_field_location), item.location)
        row(getString(R.string.tool_field_condition), item.condition)
        row(getString(R.string.tool_field_inspection), item.lastInspection)
        row(getString(R.string.tool_field_assigned), item.assignedTo)
        row(getString(R.string.tool_field_notes), item.notes)
        // For detail view, show "NA" when no defect
        col.addView(ToolUi.label(this, "${getString(R.string.tool_field_defect)}: ${item.defect.ifBlank { "NA" }}", sizeSp = 16f))

        // Stored photo handed to the label actions, only when it exists.
        // Null when no photo file exists, so the label actions get either a real file or nothing.
        // This is checked once, when the screen is built.
        val photoFile = store.photoFile(item.code).takeIf { it.exists() }

        // Share the label.
        col.addView(ToolUi.button(this, getString(R.string.tool_share_label)) {
            // shareLabel reports success as a Boolean; only failure shows a message.
            val ok = ToolBarcodeBitmap.shareLabel(
                this, item, FILE_AUTHORITY, logo, projectName, photoFile
            )
            if (!ok) Toast.makeText(this, getString(R.string.tool_share_failed), Toast.LENGTH_LONG).show()
        })

        // Save/download the label.
        col.addView(ToolUi.button(this, getString(R.string.tool_download_label)) {
            // A message is shown both on success and on failure.
            val ok = ToolBarcodeBitmap.downloadLabel(this, item, logo, projectName, photoFile)
            Toast.makeText(
                this,
                getString(if (ok) R.string.tool_downloaded else R.string.tool_download_failed),
                Toast.LENGTH_LONG
            ).show()
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_report)) {
            startActivity(
                Intent(this, ToolReportActivity::class.java)
                    .putExtra(EXTRA_CODE, item.code)
            )
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_print_label)) {
            // Three outcomes: null shows nothing, an empty string shows the failure message, and
            // any other string is shown in the saved-PDF message.
            val res = ToolBarcodeBitmap.printLabel(this, item, logo, projectName)
            // null: nothing to report.
            if (res != null) {
                if (res.isEmpty()) {
                    Toast.makeText(this, getString(R.string.tool_print_failed), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, getString(R.string.tool_print_saved_pdf, res), Toast.LENGTH_LONG).show()
                }
            }
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_regenerate_barcode)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.tool_regenerate_confirm))
                .setPositiveButton(getString(R.string.tool_regenerate_barcode)) { _, _ ->
                    val newCode = ToolStore(filesDir).regenerate(
                        item.code, ToolSettings.companyCode(this)
                    )
                    // A null result from regenerate is reported with the same not-found message
                    // used in onCreate.
                    if (newCode != null) {
                        // The stored item is read again under the new code. The label is
                        // downloaded for that fresh copy, and the download result is not checked.
                        ToolStore(filesDir).findByCode(newCode)?.let { fresh ->
                            // Also download the updated label.
                            val photoFile = ToolStore(filesDir).photoFile(newCode)
                                .takeIf { it.exists() }
                            ToolBarcodeBitmap.downloadLabel(
                                this, fresh, logo, projectName, photoFile
                            )
                        }
                        // Re-open this screen with the new barcode.
                        startActivity(
                            Intent(this, ToolDetailActivity::class.java)
                                .putExtra(EXTRA_CODE, newCode)
                        )
                        // Closes the screen for the old code so back navigation does not return to
                        // it.
                        finish()
                    } else {
                        // Nothing changes on screen when regeneration fails.
                        Toast.makeText(this, getString(R.string.tool_code_not_found), Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(getString(R.string.tool_cancel), null)
                .show()
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_edit)) {
            startActivity(
                Intent(this, ToolFormActivity::class.java)
                    .putExtra(EXTRA_CODE, item.code)
            )
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_delete)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.tool_delete_confirm))
                .setPositiveButton(getString(R.string.tool_delete)) { _, _ ->
                    ToolStore(filesDir).delete(item.code)
                    // Closes right after deleting, so the screen never shows an item that is gone.
                    finish()
                }
                .setNegativeButton(getString(R.string.tool_cancel), null)
                .show()
        })

        col.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })

        // The column fills the width and wraps its height so the ScrollView can scroll it.
        col.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val scroll = ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        scroll.addView(col)
        setContentView(scroll)
    }

    /** Offers the report download; on confirm renders and saves the report. */
    private fun showReportDownloadOption(photo: android.graphics.Bitmap?) {
        // The report is rendered and saved only inside the callback, after offerDownload lets the
        // user confirm.
        ToolReportDownload.offerDownload(this, item) {
            ToolReportDownload.renderAndSave(this, item, photo)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate as well. Right after a normal onCreate the stored copy equals item,
        // including after a design change, because that change is saved first.
        val refreshed = intent.getStringExtra(EXTRA_CODE)
            .orEmpty()
            .let { ToolStore(filesDir).findByCode(it) }
        // Data-class equality spots any stored change, such as an edit made in the form screen.
        // The isInitialized check covers the case where onCreate closed early, and recreate
        // rebuilds everything from the same intent.
        if (refreshed != null && ::item.isInitialized && refreshed != item) {
            recreate()
        }
    }
}
