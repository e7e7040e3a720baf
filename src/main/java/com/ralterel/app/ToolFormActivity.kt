/*
 * Builds a form screen in code for creating or editing one tool item stored through ToolStore,
 * choosing edit mode when the intent's code matches a stored item. In create mode, two type
 * buttons set the category and, unless a preset code was given, refill the read-only code field
 * from store.nextSerial. A picked or removed photo is held in activity fields until save. Saving
 * checks the name, the code format and code uniqueness, upserts the item, then writes or deletes
 * the photo, and opens the detail screen for new items before finishing.
 */
package com.ralterel.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

/** Add / edit a single tool or equipment item. */
class ToolFormActivity : BaseActivity() {

    /**
     * EXTRA_CODE is also the key used to pass the saved code to ToolDetailActivity.
     */
    companion object {
        const val EXTRA_CODE = "code"
        const val EXTRA_PRESET_CODE = "preset_code"
    }

    /**
     * Bytes of a newly picked photo, kept until save; if set, they win over removePhoto.
     */
    private var pickedPhoto: ByteArray? = null
    /**
     * Set by the remove button and cleared by a new pick, so only the user's last photo choice
     * applies at save.
     */
    private var removePhoto = false
    private var photoView: ImageView? = null

    private val pickPhoto = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // The whole file is read into memory; an exception or a null stream ends the callback with
        // the state unchanged.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.readBytes() }.getOrNull()
            ?: return@registerForActivityResult
        pickedPhoto = bytes
        removePhoto = false
        photoView?.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = ToolStore(filesDir)
        // Null when there is no code extra or no stored item matches; the form then works in
        // create mode.
        val existing = intent.getStringExtra(EXTRA_CODE)?.let { store.findByCode(it) }
        val presetCode = intent.getStringExtra(EXTRA_PRESET_CODE)
        // Changed by the type buttons; it is used at save only for new items, because edits keep
        // the stored category.
        var category = "TOOL"

        val column = ToolUi.column(this)
        column.addView(ToolUi.label(this, if (existing == null) getString(R.string.tool_add)
            else getString(R.string.tool_edit), 22f))

        val codeField = ToolUi.field(this, column, getString(R.string.tool_field_code),
            existing?.code ?: presetCode.orEmpty())
        codeField.isEnabled = false   // code never edited

        // Type selector (only when creating)
        if (existing == null) {
            column.addView(ToolUi.label(this, getString(R.string.tool_item_type), 16f))
            val typeButtons = mutableMapOf<String, Button>()
            // Relabels every type button and puts a check mark on the one whose category is
            // selected.
            fun renderTypeButtons() {
                typeButtons.forEach { (cat, b) ->
                    b.text = (if (cat == category) "✓ " else "") +
                        getString(if (cat == "TOOL") R.string.tool_type_tool
                            else R.string.tool_type_equipment)
                }
            }
            for (cat in listOf("TOOL", "EQUIPMENT")) {
                val b = ToolUi.button(this, "") {
                    category = cat
                    renderTypeButtons()
                    // A preset code stays in place when the type changes; otherwise the code is
                    // recomputed for the new category.
                    if (presetCode == null) {
                        codeField.setText(previewFor(store, category))
                    }
                }
                typeButtons[cat] = b
                column.addView(b)
            }
            renderTypeButtons()
            // Seed the code with the preset or a serial preview for the chosen type.
            codeField.setText(presetCode ?: previewFor(store, category))
        }

        val nameField = ToolUi.field(this, column, getString(R.string.tool_field_name), existing?.name ?: "")
        val modelField = ToolUi.field(this, column, getString(R.string.tool_field_model), existing?.model ?: "")
        val locationField = ToolUi.field(this, column, getString(R.string.tool_field_location), existing?.location ?: "")
        val conditionField = ToolUi.field(this, column, getString(R.string.tool_field_condition), existing?.condition ?: "")
        val defectField = ToolUi.field(this, column, getString(R.string.tool_field_defect), existing?.defect ?: "")
        val inspectionField = ToolUi.field(this, column, getString(R.string.tool_field_inspection), existing?.lastInspection ?: "")
        val assignedField = ToolUi.field(this, column, getString(R.string.tool_field_assigned), existing?.assignedTo ?: "")
        val notesField = ToolUi.field(this, column, getString(R.string.tool_field_notes), existing?.notes ?: "")

        // Photo section
        column.addView(ToolUi.label(this, getString(R.string.tool_pick_photo), 18f))
        val preview = ImageView(this).apply {
            layoutParams = ViewGroup.LayoutParams(500, 500)
        }
        photoView = preview
        // Runs only in edit mode and shows the stored photo when photoBytes returns bytes.
        existing?.let { store.photoBytes(it.code) }?.let {
            preview.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
        }
        column.addView(preview)
        column.addView(ToolUi.button(this, getString(R.string.tool_pick_photo)) {
            pickPhoto.launch("image/*")
        })
        column.addView(ToolUi.button(this, getString(R.string.tool_remove_photo)) {
            pickedPhoto = null
            removePhoto = true
            preview.setImageBitmap(null)
        })

        column.addView(ToolUi.button(this, getString(R.string.tool_save)) {
            // Precedence is existing code, then preset, then a fresh nextSerial call, so a new
            // item without a preset gets its code at save time rather than reusing the preview
            // text.
            val code = existing?.code ?: presetCode
                ?: store.nextSerial(ToolSettings.companyCode(this), category)
            val name = nameField.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.tool_name_required), Toast.LENGTH_LONG).show()
                return@button
            }
            // validate returns null for an acceptable code; otherwise its result is shown in
            // parentheses after the message.
            ToolCode128.validate(code)?.let {
                Toast.makeText(this, getString(R.string.tool_code_invalid) + " ($it)", Toast.LENGTH_LONG).show()
                return@button
            }
            // Uniqueness is checked only when creating, since an edit keeps its own code.
            if (existing == null && store.findByCode(code) != null) {
                Toast.makeText(this, getString(R.string.tool_code_in_use), Toast.LENGTH_LONG).show()
                return@button
            }
            // An edit keeps its category, createdDate and labelDesign; a new item gets the chosen
            // category, today's date and the "ring" design.
            val item = ToolItem(
                code = code,
                name = name,
                category = existing?.category ?: category,
                location = locationField.text.toString().trim(),
                condition = conditionField.text.toString().trim(),
                lastInspection = inspectionField.text.toString().trim(),
                assignedTo = assignedField.text.toString().trim(),
                notes = notesField.text.toString().trim(),
                createdDate = existing?.createdDate ?: todayIso(),
                labelDesign = existing?.labelDesign ?: "ring",
                model = modelField.text.toString().trim(),
                defect = defectField.text.toString().trim()
            )
            // The item is stored first, then the photo is saved or deleted under the same code;
            // with neither a new pick nor a removal, the stored photo is left as it is.
            store.upsert(item)
            val photo = pickedPhoto
            if (photo != null) {
                store.savePhoto(code, photo)
            } else if (removePhoto) {
                store.deletePhoto(code)
            }
            // Only a new item opens the detail screen; an edit just returns to the calling screen.
            if (existing == null) {
                startActivity(Intent(this, ToolDetailActivity::class.java).putExtra(EXTRA_CODE, code))
            }
            finish()
        })
        column.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })

        // The column fills the width and wraps its height so the ScrollView can scroll it.
        column.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(column)
        })
    }

    /**
     * Builds the code-field preview from the configured company code and the given category.
     */
    private fun previewFor(store: ToolStore, category: String): String {
        return store.nextSerial(ToolSettings.companyCode(this), category)
    }
}
