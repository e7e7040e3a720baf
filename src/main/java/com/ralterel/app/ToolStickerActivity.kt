/*
 * Shows the rendered label for the tool whose code arrives in EXTRA_CODE, with buttons to save or
 * print it. A missing or unknown code shows a notice and closes the screen before any layout is
 * built. The logo and project name are read once and passed to rendering, download and printing
 * alike, so all three use the same inputs.
 */
package com.ralterel.app

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

/** Full-size tool label with Download and Print. */
class ToolStickerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which is looked up like any other code.
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        val tool = ToolStore(filesDir).findByCode(code)
        if (tool == null) {
            Toast.makeText(this, getString(R.string.tool_code_not_found), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val root = ToolUi.column(this)
        root.addView(ToolUi.label(this, tool.name, 22f))
        val logo = ToolSettings.logoBitmap(this)
        val projectName = ToolSettings.projectName(this)
        val imageView = ImageView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(ToolBarcodeBitmap.renderLabelFor(tool, logo, projectName))
        }
        root.addView(imageView)
        // The date text is built once, using a fallback string for tools without a date, and is
        // passed to downloadStickerToDatedFolder.
        val dateLabel = ToolDates.displayDate(tool, getString(R.string.tool_no_date))
        root.addView(ToolUi.button(this, getString(R.string.tool_download_label)) {
            if (ToolBarcodeBitmap.downloadStickerToDatedFolder(this, tool, dateLabel, logo, projectName)) {
                Toast.makeText(this, getString(R.string.tool_downloaded), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, getString(R.string.tool_download_failed), Toast.LENGTH_LONG).show()
            }
        })
        root.addView(ToolUi.button(this, getString(R.string.tool_print_label)) {
            // printLabel's result has three cases: null shows nothing, an empty string means
            // printing failed, and any other string is a saved PDF path that is shown in the
            // message.
            val path = ToolBarcodeBitmap.printLabel(this, tool, logo, projectName)
            if (path != null) {
                if (path.isEmpty()) {
                    Toast.makeText(this, getString(R.string.tool_print_failed), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, getString(R.string.tool_print_saved_pdf, path), Toast.LENGTH_LONG).show()
                }
            }
        })
        root.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })
        setContentView(root)
    }

    companion object {
        /**
         * Intent extra key that callers must use to pass the tool code.
         */
        const val EXTRA_CODE = "code"
    }
}
