/*
 * Implements a sound level meter screen that samples the microphone, turns the samples into dB
 * readings and shows the matching band, permissible exposure time and hearing protection. Pressing
 * the toggle goes through the permission check before startMeasuring; stopMeasuring runs from the
 * toggle and from onPause. The measuring flag, avgDb, peakDb and calibration are shared between
 * the UI thread and the worker. Protection rows are rebuilt only when the band changes. The
 * session average outlives a stop, so the AI request can still use it afterwards and is refused
 * only while no block has been processed.
 */
package com.ralterel.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.sqrt

/**
 * Sound Meter — industrial noise helper.
 *
 * Measurement uses the phone microphone (RECORD_AUDIO); samples are reduced to
 * an RMS/peak value on the fly. dB values are indicative only: a phone
 * microphone is neither calibrated nor class-certified.
 *
 * dB(A) from RMS + gain, action-level banding, permissible exposure and the
 * A-weighting filter live in NoiseTools; the activity feeds it PCM16/44.1 kHz
 * mono samples.
 *
 * One-shot AI analysis goes through AiClient with a prompt from NoisePrompts;
 * the reading is always computed locally, AI only writes the advice. A worker
 * thread reads the mic and posts each block's values to the UI thread.
 */
class NoiseActivity : BaseActivity() {

    private lateinit var tvCurrent: TextView
    private lateinit var tvBand: TextView
    private lateinit var tvAvg: TextView
    private lateinit var tvPeak: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCalValue: TextView
    private lateinit var tvSourceGuide: TextView
    private lateinit var llProtection: android.widget.LinearLayout
    private lateinit var tvProtectionNote: TextView
    private lateinit var btnToggle: Button

    /**
     * This single flag both keeps the worker loop running and makes late UI posts no-ops, so
     * clearing it is what ends a session.
     */
    @Volatile private var measuring = false
    /**
     * Kept only as a reference; stopMeasuring drops it without joining the thread.
     */
    private var worker: Thread? = null
    /**
     * Owned here between start and stop; stopMeasuring nulls it before stopping and releasing, so
     * a second stop call finds nothing to release.
     */
    private var recorder: AudioRecord? = null

    // Session aggregation: written by the worker, read on the UI thread.
    @Volatile private var avgDb = Double.NaN
    /**
     * NaN means no block yet; the worker compares against negative infinity in that case, so the
     * first block always becomes the peak.
     */
    @Volatile private var peakDb = Double.NaN

    // Which source is selected (UI thread only). Drives the reference
    // range + typical-protection guide line.
    private var source: NoiseSource = NoiseSource.GENERAL
    /**
     * Spinner positions index this list directly, so the adapter labels must be built in the same
     * order.
     */
    private val sourceOrder = listOf(
        NoiseSource.GENERAL, NoiseSource.GENERATOR, NoiseSource.BREAKER,
        NoiseSource.CRUSHER, NoiseSource.GRINDING
    )
    // Band whose protection list is currently drawn (UI thread only) – the card
    // is rebuilt only when the reading crosses into a new band.
    private var shownBand: NoiseBand? = null

    // Manual calibration offset in dB, persisted in SharedPreferences, -30..+30.
    private var calibration = 0

    /**
     * Every lateinit view is bound before the render helpers run, because they write to those
     * views and would throw if called earlier.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noise)

        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.noiseHeader))

        tvCurrent = findViewById(R.id.tvNoiseCurrent)
        tvBand = findViewById(R.id.tvNoiseBand)
        tvAvg = findViewById(R.id.tvNoiseAvg)
        tvPeak = findViewById(R.id.tvNoisePeak)
        tvDuration = findViewById(R.id.tvNoiseDuration)
        tvStatus = findViewById(R.id.tvNoiseStatus)
        tvCalValue = findViewById(R.id.tvCalValue)
        tvSourceGuide = findViewById(R.id.tvNoiseSourceGuide)
        llProtection = findViewById(R.id.llNoiseProtection)
        tvProtectionNote = findViewById(R.id.tvNoiseProtectionNote)
        btnToggle = findViewById(R.id.btnNoiseToggle)

        // Calibration: restore + ± steppers.
        calibration = getSharedPreferences(PREFS, MODE_PRIVATE)
            .getInt(KEY_CAL, 0).coerceIn(-30, 30)
        renderCalibration()
        // The steppers may ask for out-of-range values, e.g. 30 + 1 = 31, which setCalibration
        // clamps back to 30 and persists again.
        findViewById<Button>(R.id.btnCalMinus).setOnClickListener { setCalibration(calibration - 1) }
        findViewById<Button>(R.id.btnCalPlus).setOnClickListener { setCalibration(calibration + 1) }

        btnToggle.setOnClickListener {
            // The same button starts or stops, chosen by the current measuring flag.
            if (measuring) stopMeasuring() else startWithPermission()
        }

        // Source selector: selecting a source shows its reference range and
        // typical protection in the guide line.
        val spSource = findViewById<Spinner>(R.id.spNoiseSource)
        val sourceAdapter = ArrayAdapter(
            this, R.layout.item_spinner_themed,
            sourceOrder.map { getString(sourceNameRes(it)) }
        )
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spSource.adapter = sourceAdapter
        spSource.setSelection(0)   // NoiseSource.GENERAL, matches source default
        spSource.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // Only the guide line depends on the source; the protection card follows the
                // measured band, not the selection.
                source = sourceOrder[pos]; renderSourceGuide()
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        // Draws the guide for the default source at once instead of waiting for a spinner
        // callback.
        renderSourceGuide()

        // Protection card starts in the LOW band.
        renderProtection(NoiseBand.LOW)

        // Static PPE reference guide, rendered once with every PPE type.
        buildPpeGuide()

        findViewById<Button>(R.id.btnNoiseAi).setOnClickListener { analyseWithAi() }
    }

    /**
     * The mic is released whenever the screen leaves the foreground; the session is not resumed,
     * though avgDb and peakDb survive for the AI button.
     */
    override fun onPause() {
        stopMeasuring()
        super.onPause()
    }

    /** Converts dp to pixels. */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun ppeNameRes(t: PpeType) = when (t) {
        PpeType.FOAM -> R.string.ppe_foam
        PpeType.PREMOULDED -> R.string.ppe_premoulded
        PpeType.BANDED -> R.string.ppe_banded
        PpeType.MUFFS -> R.string.ppe_muffs
        PpeType.HELMET -> R.string.ppe_helmet
    }

    private fun ppeSpecRes(t: PpeType) = when (t) {
        PpeType.FOAM -> R.string.ppe_foam_spec
        PpeType.PREMOULDED -> R.string.ppe_premoulded_spec
        PpeType.BANDED -> R.string.ppe_banded_spec
        PpeType.MUFFS -> R.string.ppe_muffs_spec
        PpeType.HELMET -> R.string.ppe_helmet_spec
    }

    private fun ppeArtRes(t: PpeType) = when (t) {
        PpeType.FOAM -> R.drawable.art_ppe_foam_plugs
        PpeType.PREMOULDED -> R.drawable.art_ppe_premoulded_plugs
        PpeType.BANDED -> R.drawable.art_ppe_banded_plugs
        PpeType.MUFFS -> R.drawable.art_ppe_earmuffs
        PpeType.HELMET -> R.drawable.art_ppe_helmet_muffs
    }

    /** One PPE row: 56 dp illustration + name + spec, built
     *  programmatically for the guide column and the protection list. */
    private fun ppeRow(t: PpeType): android.view.View {
        // The text column gets width 0 with weight 1, so it fills whatever space the 56 dp image
        // leaves.
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, dp(6), 0, dp(6))
        }
        row.addView(ImageView(this).apply {
            setImageResource(ppeArtRes(t))
            layoutParams = android.widget.LinearLayout.LayoutParams(dp(56), dp(56))
        })
        val col = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = dp(12) }
        }
        col.addView(TextView(this).apply {
            text = getString(ppeNameRes(t))
            setTextColor(getColor(R.color.text_primary))
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
        })
        col.addView(TextView(this).apply {
            text = getString(ppeSpecRes(t))
            setTextColor(getColor(R.color.text_secondary))
            textSize = 12f
        })
        row.addView(col)
        return row
    }

    /** Static PPE reference guide column – all types, once. */
    private fun buildPpeGuide() {
        val col = findViewById<android.widget.LinearLayout>(R.id.llNoisePpeGuide)
        // Clearing first keeps a repeated call from duplicating rows.
        col.removeAllViews()
        PpeType.values().forEach { col.addView(ppeRow(it)) }
    }

    /** Protection card = the reading band's list, or a "none" line when the
     *  list is empty. The explainer and band notes render underneath. */
    private fun renderProtection(band: NoiseBand) {
        // Recorded first so the worker's band-cross check compares against what is actually drawn.
        shownBand = band
        llProtection.removeAllViews()
        // An empty list falls through to the single "none" line instead of an empty card.
        val types = NoiseTools.protectionFor(band)
        if (types.isEmpty()) {
            llProtection.addView(TextView(this).apply {
                text = getString(R.string.noise_protection_none)
                setTextColor(getColor(R.color.text_secondary))
                textSize = 13f
                setPadding(0, dp(6), 0, 0)
            })
        } else {
            types.forEach { llProtection.addView(ppeRow(it)) }
        }
        // Always-shown explainer, plus the double-protection note when the band
        // needs it and the fit note at the HIGH and ACTION bands.
        val note = buildString {
            append(getString(R.string.noise_snr_explainer))
            if (NoiseTools.dualProtection(band)) {
                append("\n").append(getString(R.string.ppe_dual_note))
            }
            if (band == NoiseBand.HIGH || band == NoiseBand.ACTION) {
                append("\n").append(getString(R.string.ppe_fit_note))
            }
        }
        tvProtectionNote.text = note
    }

    private fun sourceNameRes(s: NoiseSource) = when (s) {
        NoiseSource.GENERAL -> R.string.noise_src_general
        NoiseSource.GENERATOR -> R.string.noise_src_generator
        NoiseSource.BREAKER -> R.string.noise_src_breaker
        NoiseSource.CRUSHER -> R.string.noise_src_crusher
        NoiseSource.GRINDING -> R.string.noise_src_grinding
    }

    /** Guide line: source range + typical protection (+ double note). */
    private fun renderSourceGuide() {
        val range = NoiseTools.sourceRange(source)
        val ppe = NoiseTools.sourceProtection(source)
            .joinToString(", ") { getString(ppeNameRes(it)) }
        // The range pair is passed as first and second format arguments into the range string.
        var text = getString(R.string.noise_source_range, range.first, range.second) +
            "\n" + getString(R.string.noise_source_protection, ppe)
        if (NoiseTools.sourceDual(source)) {
            text += "\n" + getString(R.string.ppe_dual_note)
        }
        tvSourceGuide.text = text
    }

    private fun renderCalibration() {
        // The explicit sign flag gives, for example, "+0 dB", "+5 dB" and "-5 dB".
        tvCalValue.text = String.format(Locale.US, "%+d dB", calibration)
    }

    private fun setCalibration(v: Int) {
        // The worker reads calibration once per block, so the new gain takes effect on the next
        // block of a running session.
        calibration = v.coerceIn(-30, 30)
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putInt(KEY_CAL, calibration).apply()
        renderCalibration()
    }

    // ─── mic permission ───────────────────────────────────────────────────

    private fun startWithPermission() {
        // Without permission the request is sent and this returns; onRequestPermissionsResult
        // starts the measurement if it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO
            )
            return
        }
        startMeasuring()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_AUDIO) return
        // firstOrNull treats an empty result array, as from a cancelled request, as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startMeasuring()
        else showStatus(getString(R.string.noise_perm_denied))
    }

    // ─── measurement ──────────────────────────────────────────────────────

    @SuppressLint("MissingPermission") // RECORD_AUDIO is checked by startWithPermission()
    private fun startMeasuring() {
        hideStatus()
        // A result of zero or below means the format is unsupported or the query failed, so the
        // mic error is shown.
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) { showStatus(getString(R.string.noise_mic_error)); return }
        val rec = try {
            // BUFFER * 2 bytes holds one full read of 4096 16-bit samples; if minBuf were 3584 the
            // recorder would get 8192 bytes.
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, BUFFER * 2)
            )
        } catch (e: Exception) {
            showStatus(getString(R.string.noise_mic_error)); return
        }
        // The constructor can return an object that is not initialized without throwing, so that
        // case is released and reported too.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { rec.release() }
            showStatus(getString(R.string.noise_mic_error)); return
        }
        recorder = rec
        // fresh session
        avgDb = Double.NaN; peakDb = Double.NaN
        // Resets the card and labels so nothing from the previous session shows until the first
        // block arrives.
        renderProtection(NoiseBand.LOW)
        tvAvg.text = "—"; tvPeak.text = "—"; tvDuration.text = "—"; tvBand.text = ""

        // The filter carries state between samples, so each session gets a new one.
        val aWeight = NoiseTools.AWeightFilter(SAMPLE_RATE.toDouble())
        // These running sums live for the whole session, so the average is the RMS of all samples,
        // not a mean of per-block dB values.
        var sumSq = 0.0
        var n = 0L
        measuring = true
        btnToggle.text = getString(R.string.noise_stop)
        // Recording starts before the worker exists, so its first read already has data.
        rec.startRecording()

        worker = Thread {
            val buf = ShortArray(BUFFER)
            while (measuring) {
                // A thrown read is mapped to -1, and reads of zero or less are skipped while the
                // loop keeps polling until measuring is cleared.
                val read = try { rec.read(buf, 0, BUFFER) } catch (e: Exception) { -1 }
                if (read <= 0) continue
                var blockSq = 0.0
                for (i in 0 until read) {
                    // Dividing by 32768 scales PCM16 into about -1..1, e.g. -32768 becomes -1.0
                    // and 16384 becomes 0.5.
                    val s = aWeight.process(buf[i] / 32768.0)
                    val sq = s * s
                    blockSq += sq
                    sumSq += sq
                    n++
                }
                // Calibration is read per block so stepper changes apply live.
                val gainDb = calibration.toDouble()
                // The block level is the RMS of just this read, e.g. 4096 filtered samples all at
                // 0.1 give RMS 0.1, converted with the current gain.
                val blockDb = NoiseTools.dbFromRms(sqrt(blockSq / read), gainDb)
                // n is a Long because at 44100 samples per second an Int would overflow after
                // about 13.5 hours.
                val sessionDb = NoiseTools.dbFromRms(sqrt(sumSq / n), gainDb)
                avgDb = sessionDb
                if (blockDb > (peakDb.takeIf { !it.isNaN() } ?: Double.NEGATIVE_INFINITY)) {
                    peakDb = blockDb
                }
                // Copied into locals so the posted runnable shows this block's values even if the
                // worker has already moved on.
                val cur = blockDb
                val avg = sessionDb
                val peak = peakDb
                runOnUiThread {
                    if (!measuring) return@runOnUiThread   // ignore blocks posted after stop
                    tvCurrent.text = fmtDb(cur)
                    tvAvg.text = fmtDb(avg)
                    tvPeak.text = fmtDb(peak)
                    // Band, duration and protection follow the session average rather than the
                    // current block, so a brief spike alone does not switch the card.
                    val band = NoiseTools.bandFor(avg)
                    tvBand.text = getString(bandRes(band))
                    tvDuration.text = fmtDuration(NoiseTools.permissibleMinutes(avg))
                    if (band != shownBand) renderProtection(band)   // rebuild only on band cross
                }
            }
        }.apply { start() }
    }

    private fun stopMeasuring() {
        // Returns early when idle, since onPause calls this even if nothing was started.
        if (!measuring && recorder == null) return
        // The flag is cleared before the recorder is released, so the worker leaves its loop; a
        // read on the released recorder is caught as -1.
        measuring = false
        btnToggle.text = getString(R.string.noise_start)
        val rec = recorder
        recorder = null
        if (rec != null) {
            // Each call is wrapped separately so a failing stop still lets release run.
            runCatching { rec.stop() }
            runCatching { rec.release() }
        }
        // worker exits on measuring=false within one buffer read
        worker = null
    }

    private fun bandRes(b: NoiseBand) = when (b) {
        NoiseBand.LOW -> R.string.noise_band_low
        NoiseBand.MODERATE -> R.string.noise_band_moderate
        NoiseBand.ACTION -> R.string.noise_band_action
        NoiseBand.HIGH -> R.string.noise_band_high
        NoiseBand.VERY_HIGH -> R.string.noise_band_very_high
    }

    /**
     * NaN and negative infinity both show as a dash rather than a number.
     */
    private fun fmtDb(db: Double): String =
        if (db.isNaN() || db == Double.NEGATIVE_INFINITY) "—"
        else String.format(Locale.US, "%.1f", db)

    private fun fmtDuration(minutes: Double): String {
        if (minutes.isNaN() || minutes.isInfinite()) return "—"
        // Anything from 480 minutes (8 hours) upward shows the "more" string instead of a time.
        if (minutes >= 480.0) return getString(R.string.noise_duration_more)
        // Rounding first: 95.6 becomes 96, giving 1 h 36 m; 120 gives the hours-only form; 45
        // gives minutes only; 479.6 rounds to 480 and shows as 8 h.
        val total = Math.round(minutes).toInt()
        val h = total / 60; val m = total % 60
        return when {
            h > 0 && m > 0 -> getString(R.string.noise_duration_hm, h, m)
            h > 0 -> getString(R.string.noise_duration_h, h)
            else -> getString(R.string.noise_duration_m, total)
        }
    }

    private fun showStatus(msg: String) {
        tvStatus.text = msg
        tvStatus.visibility = View.VISIBLE
    }

    private fun hideStatus() { tvStatus.visibility = View.GONE }

    // ─── AI noise analysis ────────────────────────────────────────────────

    private fun analyseWithAi() {
        // Snapshot of the volatile average; it stays NaN until at least one block has been
        // processed.
        val avg = avgDb
        if (avg.isNaN()) {
            showStatus(getString(R.string.noise_ai_need_reading))
            return
        }
        // A missing token becomes empty, and the request still goes ahead when App.aiUsable allows
        // it.
        val token = App.token(this) ?: ""
        if (token.isEmpty() && !App.aiUsable(this)) {
            showStatus(getString(R.string.measure_no_ai))
            return
        }
        hideStatus()
        val btn = findViewById<Button>(R.id.btnNoiseAi)
        val out = findViewById<TextView>(R.id.tvNoiseAiResult)
        val note = findViewById<EditText>(R.id.etNoiseNote).text.toString().trim()

        val range = NoiseTools.sourceRange(source)
        // If no peak was recorded, the average stands in for it in the prompt.
        val prompt = NoisePrompts.advicePrompt(
            avg,
            peakDb.takeIf { !it.isNaN() } ?: avg,
            NoiseTools.bandFor(avg),
            NoiseTools.permissibleMinutes(avg),
            source,
            range.first,
            range.second,
            note
        )

        // The button stays disabled until the result is handled, which prevents overlapping
        // requests.
        btn.isEnabled = false
        btn.text = getString(R.string.noise_ai_working)
        Thread {
            // The request runs on its own thread, and its result is applied only through
            // runOnUiThread below.
            val result = AiClient(token).generateDocumentText(
                prompt,
                NoisePrompts.SYSTEM,
                1024
            )
            runOnUiThread {
                btn.isEnabled = true
                btn.text = getString(R.string.noise_ai_button)
                // Errors go to the status line; success replaces the result text and makes it
                // visible.
                when (result) {
                    is AiClient.Result.Err -> showStatus(result.message)
                    is AiClient.Result.Ok -> {
                        out.text = result.value.trim()
                        out.visibility = View.VISIBLE
                    }
                }
            }
        }.start()
    }

    /**
     * Navigating up from this screen goes to SiteToolsActivity.
     */
    override fun getNavParentClass() = SiteToolsActivity::class.java

    companion object {
        /**
         * Used for both AudioRecord and the A-weighting filter, so the two must agree.
         */
        private const val SAMPLE_RATE = 44100
        /**
         * Samples per read, about 93 ms at 44.1 kHz, which sets how often the display updates.
         */
        private const val BUFFER = 4096
        /**
         * Matched in onRequestPermissionsResult to tell this request apart from others.
         */
        private const val REQ_AUDIO = 9250
        /**
         * The calibration offset is stored under KEY_CAL in this preferences file.
         */
        private const val PREFS = "noise_meter"
        private const val KEY_CAL = "calibration_db"
    }
}
