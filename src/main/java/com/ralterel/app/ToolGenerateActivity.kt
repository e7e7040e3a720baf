/*
 * Runs a photo-to-label flow in one activity by swapping its content view between screens: a
 * choice screen, a camera or gallery photo, text recognition, an editable form, and then label
 * generation. Photo bytes are turned upright and decoded, and a downscaled copy goes to
 * recognition, whose parsed result prefills the name and model fields. Mutable fields carry the
 * photo, the text, the parse result and the chosen type across screen rebuilds. formShown decides
 * whether a gallery pick restarts the flow or only replaces the photo on the open form. Generating
 * takes a serial, saves the item and photo, writes the label and opens the detail screen.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File

/**
 * 簡化版產生器：拍照(自動辨識欄位) → 確認編輯 → 產生條碼並下載。
 */
class ToolGenerateActivity : BaseActivity() {

    /**
     * Either "TOOL" or "EQUIPMENT". It becomes the item's category and picks the serial sequence,
     * and it persists across form rebuilds.
     */
    private var selectedType = "TOOL"
    private var photoBitmap: Bitmap? = null
    private var photoBytes: ByteArray? = null
    private var detectedText: String? = null
    private var parsed: NameplateResult? = null

    private var photoView: ImageView? = null
    private var detectedView: TextView? = null
    private var nameEdit: EditText? = null
    private var modelEdit: EditText? = null
    private var previewView: TextView? = null
    /**
     * Set by showChoice and showForm. The gallery callback reads it to choose between onPhoto and
     * onReplacementPhoto.
     */
    private var formShown = false

    /**
     * TakePicture only reports success, so the callback rereads the same file whose URI was
     * launched. The launcher is registered as a property initializer so registration happens
     * before the activity starts.
     */
    private val takePhoto: ActivityResultLauncher<Uri> = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) return@registerForActivityResult
        val file = captureFile()
        // A read failure or an empty file shows the no-camera toast and stays on the choice
        // screen.
        val bytes = runCatching { file.readBytes() }.getOrNull()
        if (bytes != null && bytes.isNotEmpty()) onPhoto(bytes) else Toast.makeText(this, getString(R.string.tool_no_camera), Toast.LENGTH_LONG).show()
    }

    private val pickGallery: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // A null stream or a read exception ends the callback without any message.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.readBytes() }.getOrNull() ?: return@registerForActivityResult
        if (formShown) onReplacementPhoto(bytes) else onPhoto(bytes)
    }

    /**
     * Every capture uses this one fixed path, so each new photo overwrites the last; mkdirs makes
     * sure the folder exists first.
     */
    private fun captureFile(): File = File(cacheDir, "generate").also { it.mkdirs() }.let { File(it, "capture.jpg") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showChoice()
    }

    /** 第一畫面：拍照 / 選圖 / 手動 / 取消 */
    private fun showChoice() {
        formShown = false
        val col = ToolUi.column(this)
        col.addView(ToolUi.label(this, getString(R.string.tool_generate), 22f))
        col.addView(ToolUi.button(this, getString(R.string.tool_take_photo)) {
            try {
                // The file is created before its URI is built, and a failure there is ignored.
                // Exceptions from getUriForFile or launch land in the catch and show the toast.
                val f = captureFile().apply { runCatching { createNewFile() } }
                val uri = FileProvider.getUriForFile(this, "com.ralterel.app.fileprovider", f)
                takePhoto.launch(uri)
            } catch (e: Exception) { Toast.makeText(this, getString(R.string.tool_no_camera), Toast.LENGTH_LONG).show() }
        })
        col.addView(ToolUi.button(this, getString(R.string.tool_pick_gallery)) { pickGallery.launch("image/*") })
        col.addView(ToolUi.button(this, getString(R.string.tool_enter_manually)) { showForm() })
        col.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })
        setContentView(col)
    }

    /** 收到一張照片：辨識字 → 帶入表單 */
    private fun onPhoto(bytes: ByteArray) {
        val upright = PhotoUtil.uprightBytes(bytes)               // 旋到「人直著看」的正向
        // If decoding fails, the form opens without touching earlier photo state.
        val bmp = BitmapFactory.decodeByteArray(upright, 0, upright.size) ?: run {
            Toast.makeText(this, getString(R.string.tool_auto_failed), Toast.LENGTH_LONG).show(); showForm(); return
        }
        photoBitmap = bmp; photoBytes = upright
        // This interim screen stays up until the recognition callback rebuilds the form.
        val col = ToolUi.column(this); col.addView(ToolUi.label(this, getString(R.string.tool_reading_label), 18f))
        setContentView(col)
        // Recognition gets a copy capped at 1600 px, while photoBytes keeps the full upright image
        // for saving. Blank text clears detectedText and parsed so the form opens empty.
        DocScanOcr.recognize(downscale(bmp, 1600)) { text ->
            if (text.isNullOrBlank()) { Toast.makeText(this, getString(R.string.tool_auto_failed), Toast.LENGTH_LONG).show(); detectedText = null; parsed = null }
            else { detectedText = text; parsed = NameplateParse.parse(text) }
            showForm()
        }
    }

    /** 主表單：照片(可換選圖再辨識)/辨識文字/名稱/型號/類別/註記/流水號預覽 */
    private fun showForm() {
        formShown = true
        val store = ToolStore(filesDir)
        val col = ToolUi.column(this)
        col.addView(ToolUi.label(this, getString(R.string.tool_generate), 22f))

        // 照片＋「換一張照片」按鈕（可從相簿挑，再次辨識）
        val image = ImageView(this).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500); scaleType = ImageView.ScaleType.FIT_CENTER; photoBitmap?.let { setImageBitmap(it) } }
        photoView = image
        col.addView(image)
        col.addView(ToolUi.button(this, getString(R.string.tool_pick_photo)) { pickGallery.launch("image/*") })

        col.addView(ToolUi.label(this, getString(R.string.tool_detected_text), 16f))
        // Long text is cut to 1000 characters plus an ellipsis, so 1500 characters show as the
        // first 1000 followed by "…".
        val detected = TextView(this).apply { text = detectedText.let { if (it.isNullOrBlank()) "" else if (it.length > 1000) it.take(1000) + "…" else it }; textSize = 15f }
        detectedView = detected
        col.addView(detected)

        // With no parse result, both name and model start empty.
        nameEdit = ToolUi.field(this, col, getString(R.string.tool_field_name), parsed?.nameSuggestion ?: "")
        modelEdit = ToolUi.field(this, col, getString(R.string.tool_field_model), parsed?.model ?: "")

        col.addView(ToolUi.label(this, getString(R.string.tool_item_type), 16f))
        val rg = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        // Checked state is read from selectedType so a rebuilt form keeps the earlier choice.
        val rbTool = RadioButton(this).apply { text = getString(R.string.tool_type_tool); isChecked = selectedType == "TOOL" }
        val rbEquip = RadioButton(this).apply { text = getString(R.string.tool_type_equipment); isChecked = selectedType == "EQUIPMENT" }
        rg.addView(rbTool); rg.addView(rbEquip)
        // rbEquip.id can be compared here because RadioGroup gives a generated id to any child
        // added without one.
        rg.setOnCheckedChangeListener { _, id -> selectedType = if (id == rbEquip.id) "EQUIPMENT" else "TOOL"; refreshPreview(store) }
        col.addView(rg)

        val condEdit = ToolUi.field(this, col, getString(R.string.tool_field_condition), "")
        val defEdit = ToolUi.field(this, col, getString(R.string.tool_field_defect), "")

        val preview = TextView(this).apply { textSize = 16f }
        previewView = preview
        col.addView(preview)
        refreshPreview(store)

        col.addView(ToolUi.button(this, getString(R.string.tool_generate_barcode)) {
            val name = nameEdit?.text?.toString()?.trim() ?: ""

            // Only the name is required; model, condition and defect may be empty.
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.tool_name_required), Toast.LENGTH_LONG).show(); return@button
            }
            val designs = arrayOf(getString(R.string.tool_design_ring), getString(R.string.tool_design_square), getString(R.string.tool_design_rect))
            // keys matches designs by index, so the tapped row idx selects the design key.
            val keys = arrayOf("ring", "square", "rect")
            AlertDialog.Builder(this).setTitle(getString(R.string.tool_choose_design))
                .setItems(designs) { _, idx ->
                    val model = modelEdit?.text?.toString()?.trim() ?: ""
                    val condition = condEdit.text.toString().trim()
                    val defect = defEdit.text.toString().trim()
                    val d = keys[idx]
                    generateNow(store, name, model, condition, defect, d)
                }.setNegativeButton(getString(R.string.tool_cancel), null).show()
        })
        col.addView(ToolUi.button(this, getString(R.string.tool_cancel)) { finish() })
        val scroll = ScrollView(this).apply { addView(col) }
        setContentView(scroll)
    }

    /** 類別變更時即時更新流水號預覽。 */
    private fun refreshPreview(store: ToolStore) {
        // Shows the code nextSerial returns right now for the current company code and type.
        // generateNow asks again, so the saved code comes from that later call.
        previewView?.text = getString(R.string.tool_field_code) + ": " +
            store.nextSerial(ToolSettings.companyCode(this), selectedType)
    }

    /** 確認設計後取流水號+存檔+存照+產條碼並下載+進詳情。 */
    private fun generateNow(
        store: ToolStore, name: String, model: String, condition: String, defect: String, design: String,
    ) {
        // The serial is fetched at generation time, so a type change made after the preview still
        // takes effect.
        val code = store.nextSerial(ToolSettings.companyCode(this), selectedType)
        val item = ToolItem(
            code = code, name = name, category = selectedType, condition = condition,
            createdDate = todayIso(), labelDesign = design,
            model = model, defect = defect,
        )
        store.upsert(item)
        // Manual entry has no photoBytes, so no photo is saved and labelPhoto at 174 ends up null.
        photoBytes?.let { store.savePhoto(code, it) }
        val logo = ToolSettings.logoBitmap(this)
        val projectName = ToolSettings.projectName(this)
        val labelPhoto = store.photoFile(code).takeIf { it.exists() }
        // The download result only chooses the toast text; the detail screen opens either way.
        val ok = ToolBarcodeBitmap.downloadLabel(this, item, logo, projectName, labelPhoto)
        Toast.makeText(this, if (ok) getString(R.string.tool_barcode_saved) else getString(R.string.tool_download_failed), Toast.LENGTH_LONG).show()
        // The detail screen receives the code under the "code" extra, and finish removes this
        // screen from the back stack.
        startActivity(Intent(this, ToolDetailActivity::class.java).putExtra("code", code))
        finish()
    }

    /** 表單階段從相簿換一張照片：替換預覽＋重新辨識，並把新文字帶入空白欄位。 */
    private fun onReplacementPhoto(bytes: ByteArray) {
        val upright = PhotoUtil.uprightBytes(bytes)
        // If the replacement fails to decode, the current photo and fields stay as they are.
        val bmp = BitmapFactory.decodeByteArray(upright, 0, upright.size) ?: return
        photoBitmap = bmp; photoBytes = upright
        photoView?.setImageBitmap(bmp)
        DocScanOcr.recognize(downscale(bmp, 1600)) { text ->
            if (text.isNullOrBlank()) return@recognize
            detectedText = text
            val p = NameplateParse.parse(text); parsed = p
            detectedView?.text = if (text.length > 1000) text.take(1000) + "…" else text
            // Only blank fields are filled, so text the user already typed is never overwritten.
            if (nameEdit?.text?.toString()?.isBlank() == true) nameEdit?.setText(p.nameSuggestion ?: "")
            if (modelEdit?.text?.toString()?.isBlank() == true) modelEdit?.setText(p.model)
        }
    }

    private fun downscale(src: Bitmap, max: Int): Bitmap {
        // Images whose long side already fits are returned as the same instance, not copied.
        val longSide = maxOf(src.width, src.height); if (longSide <= max) return src
        // Example: a 4000x3000 image with max 1600 gives s = 0.4, which scales it to 1600x1200.
        val s = max.toFloat() / longSide
        // coerceAtLeast(1) keeps a very thin side from reaching zero; 4000x1 would otherwise
        // become 1600x0.
        return Bitmap.createScaledBitmap(src, (src.width * s).toInt().coerceAtLeast(1), (src.height * s).toInt().coerceAtLeast(1), true)
    }
}
