package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.util.Locale

/**
 * The photo measure tools, one screen in three modes (extra measure_mode):
 * scaffold_height and excavation_depth estimate a height or depth with a range and a
 * reference, judge it against the 1.8 m / 1.2 m line and list the precautions, with the
 * component checklist; scaffold_check identifies the catalogue scaffold type and checks its
 * components.
 *
 * The photo comes from [CameraActivity] or the gallery; the AI reads it ([AiClient.analyzePhoto]
 * with the [MeasurePrompts] prompt) and [MeasureParse] turns the reply into a
 * [MeasureEstimate]. The result is an AI estimate, never a survey reading.
 */
class SiteMeasureActivity : BaseActivity() {

    private var mode = MODE_HEIGHT
    private var catalog: ScaffoldData? = null
    @Volatile private var busy = false

    private val takePhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.getStringExtra("photo_path")?.let { onPhoto(it) }
    }
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: return@registerForActivityResult
        val f = File(cacheDir, "measure_pick_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
        onPhoto(f.absolutePath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_measure)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.measureHeader))

        // An unknown or missing mode opens the scaffold height tool.
        mode = intent.getStringExtra(EXTRA_MODE)?.takeIf { it in MODES } ?: MODE_HEIGHT
        findViewById<TextView>(R.id.tvMeasureTitle).setText(when (mode) {
            MODE_DEPTH -> R.string.menu_excavation_depth
            MODE_CHECK -> R.string.menu_scaffold_check
            else -> R.string.menu_scaffold_height
        })
        findViewById<TextView>(R.id.tvMeasureSub).setText(when (mode) {
            MODE_DEPTH -> R.string.measure_depth_sub
            MODE_CHECK -> R.string.measure_check_sub
            else -> R.string.measure_height_sub
        })
        findViewById<TextView>(R.id.tvMeasureNote).text =
            if (mode == MODE_CHECK) MeasureLabels.PHOTO_LIMITS else MeasureLabels.CAMERA_ESTIMATE

        findViewById<Button>(R.id.btnMeasureTake).setOnClickListener {
            takePhoto.launch(Intent(this, CameraActivity::class.java))
        }
        findViewById<Button>(R.id.btnMeasurePick).setOnClickListener { pickPhoto.launch("image/*") }
    }

    private fun status(msg: String?) {
        val tv = findViewById<TextView>(R.id.tvMeasureStatus)
        tv.text = msg.orEmpty()
        tv.visibility = if (msg == null) View.GONE else View.VISIBLE
    }

    private fun setBusy(on: Boolean) {
        busy = on
        findViewById<Button>(R.id.btnMeasureTake).isEnabled = !on
        findViewById<Button>(R.id.btnMeasurePick).isEnabled = !on
    }

    private fun onPhoto(path: String) {
        if (busy) return
        findViewById<ImageView>(R.id.ivMeasurePhoto).apply {
            setImageBitmap(PhotoUtil.decodeUpright(File(path), 900))
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.llMeasureResult).visibility = View.GONE
        val token = App.token(this) ?: ""
        // An empty token still works when the shared server AI is usable.
        if (token.isEmpty() && !App.aiUsable(this)) { status(getString(R.string.measure_no_ai)); return }
        status(getString(R.string.measure_analysing))
        setBusy(true)
        Thread {
            // The catalogue is read only for the check, whose prompt lists its type ids.
            val cat = if (mode == MODE_CHECK) ScaffoldImages.loadCatalog(applicationContext) else null
            val prompt = when (mode) {
                MODE_DEPTH -> MeasurePrompts.excavationDepthPrompt()
                MODE_CHECK -> MeasurePrompts.scaffoldCheckPrompt(cat?.types.orEmpty().map { it.id to it.name })
                else -> MeasurePrompts.scaffoldHeightPrompt()
            }
            val upload = File(cacheDir, "measure_ai_${System.currentTimeMillis()}.jpg")
            val result = if (!PhotoUtil.writeScaledCopy(File(path), upload, 1280, 85))
                AiClient.Result.Err(getString(R.string.measure_photo_unreadable))
            else AiClient(token).analyzePhoto(upload, prompt)
            upload.delete()
            runOnUiThread {
                setBusy(false)
                if (isFinishing) return@runOnUiThread
                when (result) {
                    is AiClient.Result.Err -> status(result.message)
                    is AiClient.Result.Ok -> {
                        status(null)
                        catalog = cat
                        when (mode) {
                            MODE_CHECK -> showCheck(MeasureParse.parseScaffoldCheck(result.value))
                            MODE_DEPTH -> showMeasure(MeasureParse.parseMeasure(result.value, ExcavationChecklist.ITEMS))
                            else -> showMeasure(MeasureParse.parseMeasure(result.value, ScaffoldChecklist.ITEMS))
                        }
                    }
                }
            }
        }.start()
    }

    // ─── results ──────────────────────────────────────────────────────────

    private fun showMeasure(e: MeasureEstimate) {
        val depth = mode == MODE_DEPTH
        val threshold = if (depth) MeasureJudge.EXCAVATION_THRESHOLD_M else MeasureJudge.SCAFFOLD_THRESHOLD_M
        val headline = findViewById<TextView>(R.id.tvMeasureHeadline)
        val verdictView = findViewById<TextView>(R.id.tvMeasureVerdict)
        val reference = findViewById<TextView>(R.id.tvMeasureReference)
        var precautions: List<String> = emptyList()
        if (e.canMeasure) {
            headline.text = getString(
                if (depth) R.string.measure_depth_result else R.string.measure_height_result,
                fmtM(e.estimateM), fmtM(e.lowM), fmtM(e.highM)
            )
            reference.text = getString(R.string.measure_reference, e.reference)
            reference.visibility = View.VISIBLE
            val verdict = MeasureJudge.judge(e.lowM, e.highM, threshold)
            verdictView.text = when (verdict) {
                MeasureVerdict.ABOVE -> getString(R.string.measure_verdict_above, fmtM(threshold))
                MeasureVerdict.BORDERLINE -> getString(R.string.measure_verdict_borderline, fmtM(threshold))
                MeasureVerdict.BELOW -> getString(R.string.measure_verdict_below, fmtM(threshold))
            }
            verdictView.setTextColor(getColor(when (verdict) {
                MeasureVerdict.ABOVE -> R.color.critical_red
                MeasureVerdict.BORDERLINE -> R.color.risk_high
                MeasureVerdict.BELOW -> R.color.risk_low
            }))
            verdictView.visibility = View.VISIBLE
            // A range that crosses the line is treated as over it.
            val over = verdict != MeasureVerdict.BELOW
            precautions = when {
                depth && over -> MeasureContent.EXCAVATION_ABOVE
                depth -> MeasureContent.EXCAVATION_BELOW
                over -> MeasureContent.SCAFFOLD_ABOVE
                else -> MeasureContent.SCAFFOLD_BELOW
            }
        } else {
            headline.text = getString(if (depth) R.string.measure_cannot_depth else R.string.measure_cannot_height)
            reference.visibility = View.GONE
            verdictView.visibility = View.GONE
        }
        findViewById<View>(R.id.ivMeasureType).visibility = View.GONE
        showItems(if (depth) ExcavationChecklist.ITEMS else ScaffoldChecklist.ITEMS, e.items)
        showSummary(e.summary)
        showPrecautions(precautions)
        // The photo-limits note belongs to scaffolds; the depth tool has its estimate note above.
        findViewById<TextView>(R.id.tvMeasureLimits).apply {
            text = MeasureLabels.PHOTO_LIMITS
            visibility = if (depth) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.llMeasureResult).visibility = View.VISIBLE
    }

    private fun showCheck(e: MeasureEstimate) {
        val headline = findViewById<TextView>(R.id.tvMeasureHeadline)
        val type = e.typeId?.let { catalog?.typeById(it) }
        headline.text = if (type != null) getString(R.string.measure_check_type, type.name)
            else getString(R.string.measure_check_type_unknown)
        val image = findViewById<ImageView>(R.id.ivMeasureType)
        val bmp = type?.let { ScaffoldImages.decode(this, it.image, 600) }
        image.setImageBitmap(bmp)
        image.visibility = if (bmp != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvMeasureReference).visibility = View.GONE
        val verdictView = findViewById<TextView>(R.id.tvMeasureVerdict)
        if (e.canMeasure) {
            val missing = e.items.values.count { it == ItemStatus.MISSING }
            verdictView.text = getString(R.string.measure_check_counts,
                e.items.values.count { it == ItemStatus.OK }, missing,
                e.items.values.count { it == ItemStatus.CANT_TELL })
            verdictView.setTextColor(getColor(if (missing > 0) R.color.critical_red else R.color.risk_low))
        } else {
            // No component statuses came back: the reply could not be read.
            verdictView.text = getString(R.string.measure_check_failed)
            verdictView.setTextColor(getColor(R.color.text_primary))
        }
        verdictView.visibility = View.VISIBLE
        showItems(ScaffoldChecklist.ITEMS, e.items)
        showSummary(e.summary)
        showPrecautions(emptyList())
        findViewById<View>(R.id.tvMeasureLimits).visibility = View.GONE
        findViewById<View>(R.id.llMeasureResult).visibility = View.VISIBLE
    }

    /** One line per checklist item; an item the reply left out reads as can't tell. */
    private fun showItems(list: List<CheckItem>, statuses: Map<String, ItemStatus>) {
        val box = findViewById<LinearLayout>(R.id.llMeasureItems)
        box.removeAllViews()
        findViewById<View>(R.id.tvMeasureItemsTitle).visibility = if (statuses.isEmpty()) View.GONE else View.VISIBLE
        if (statuses.isEmpty()) return
        for (item in list) {
            val st = statuses[item.id] ?: ItemStatus.CANT_TELL
            box.addView(TextView(this).apply {
                text = when (st) {
                    ItemStatus.OK -> getString(R.string.measure_item_ok, item.name)
                    ItemStatus.MISSING -> getString(R.string.measure_item_missing, item.name)
                    ItemStatus.CANT_TELL -> getString(R.string.measure_item_cant_tell, item.name)
                }
                setTextColor(getColor(when (st) {
                    ItemStatus.OK -> R.color.risk_low
                    ItemStatus.MISSING -> R.color.critical_red
                    ItemStatus.CANT_TELL -> R.color.text_secondary
                }))
                setPadding(0, 4, 0, 4)
            })
        }
    }

    private fun showSummary(summary: String) {
        findViewById<TextView>(R.id.tvMeasureSummary).apply {
            text = summary
            visibility = if (summary.isBlank()) View.GONE else View.VISIBLE
        }
    }

    private fun showPrecautions(lines: List<String>) {
        val on = lines.isNotEmpty()
        findViewById<View>(R.id.tvMeasurePrecautionsTitle).visibility = if (on) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvMeasurePrecautions).apply {
            text = lines.joinToString("\n") { "• $it" }
            visibility = if (on) View.VISIBLE else View.GONE
        }
    }

    private fun fmtM(v: Double) = String.format(Locale.US, "%.1f", v)

    companion object {
        const val EXTRA_MODE = "measure_mode"
        const val MODE_HEIGHT = "scaffold_height"
        const val MODE_DEPTH = "excavation_depth"
        const val MODE_CHECK = "scaffold_check"
        private val MODES = setOf(MODE_HEIGHT, MODE_DEPTH, MODE_CHECK)
    }
}
