/*
 * Builds the tool section's menu in code as a column of buttons: two open the scan and generate
 * screens, one opens a dialog that edits the company code and project name kept by ToolSettings,
 * and two open the records and stickers folders. The folder buttons start with empty text and get
 * their labels, with the current record count, in onResume. Each resume also starts a background
 * thread that asks ToolBarcodeBitmap to make sure dated stickers exist for all stored records.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Tool section: scan, batch generation, label settings, and the
 * records / stickers folder buttons showing the record count.
 */
class ToolListActivity : BaseActivity() {

    /**
     * Assigned in onCreate and relabelled by refreshFolderRows, which onResume calls only after
     * onCreate has assigned them.
     */
    private lateinit var folderButton: Button
    private lateinit var stickersButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = ToolUi.column(this)
        p.addView(ToolUi.label(this, getString(R.string.tool_title), 22f))

        p.addView(ToolUi.button(this, getString(R.string.tool_scan)) {
            startActivity(Intent(this, ToolScanActivity::class.java))
        })
        p.addView(ToolUi.button(this, getString(R.string.tool_generate)) {
            startActivity(Intent(this, ToolGenerateActivity::class.java))
        })
        p.addView(ToolUi.button(this, getString(R.string.tool_label_settings)) {
            // Both fields start from the saved values, so saving without edits writes the same
            // settings back.
            val codeInput = EditText(this).apply {
                setText(ToolSettings.companyCode(this@ToolListActivity))
                hint = this@ToolListActivity.getString(R.string.tool_company_code)
            }
            val nameInput = EditText(this).apply {
                setText(ToolSettings.projectName(this@ToolListActivity))
                hint = this@ToolListActivity.getString(R.string.tool_project_name)
            }
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 32, 48, 32)
                addView(codeInput)
                addView(nameInput)
            }
            // Save stores both fields as typed; cancel leaves the settings unchanged.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.tool_label_settings))
                .setView(box)
                .setPositiveButton(getString(R.string.tool_save)) { _, _ ->
                    ToolSettings.saveCompanyCode(this, codeInput.text.toString())
                    ToolSettings.saveProjectName(this, nameInput.text.toString())
                }
                .setNegativeButton(getString(R.string.tool_cancel), null)
                .show()
        })

        folderButton = ToolUi.button(this, "") {
            startActivity(Intent(this, ToolFolderActivity::class.java))
        }
        p.addView(folderButton)
        stickersButton = ToolUi.button(this, "") {
            startActivity(Intent(this, ToolStickerFolderActivity::class.java))
        }
        p.addView(stickersButton)

        setContentView(p)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return, so the counts reflect records added or removed in the screens
        // opened from here.
        refreshFolderRows()
        // Make sure dated stickers exist for all records, off the main thread; failures are ignored.
        Thread {
            try {
                // Uses the application context and a fresh ToolStore load instead of anything held
                // by this activity.
                ToolBarcodeBitmap.ensureDatedStickers(
                    applicationContext,
                    ToolStore(filesDir).load(),
                    ToolSettings.logoBitmap(applicationContext),
                    ToolSettings.projectName(applicationContext)
                )
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun refreshFolderRows() {
        // Loads every record only to count them; both buttons show this same count.
        val count = ToolStore(filesDir).load().size
        folderButton.text = "\uD83D\uDCC1 ${getString(R.string.tool_barcode_records)} ($count)"
        stickersButton.text = "\uD83D\uDCC1 ${getString(R.string.tool_barcode_stickers)} ($count)"
    }
}
