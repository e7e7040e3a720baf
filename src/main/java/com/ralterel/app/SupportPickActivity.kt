/*
 * Lets the user pick a stored support file from all folders and returns its absolute path and name
 * as the activity result. onCreate reads the target name and accepted kinds from the intent, loads
 * every file once into allHits, and fills shown through SupportSearch on each search edit.
 * PickAdapter draws shown directly, so shown must be replaced before notifyDataSetChanged. When a
 * target name is given, suggest asks the AI on a background thread and posts the decided file back
 * to the UI thread. Both list taps and the suggestion's button end in onPicked, which checks kind
 * and existence before finishing.
 */
package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * A cross-folder file browser over every stored support file, searchable by name. When a target
 * name is given, a best-fitting format file is suggested. The chosen file's path and name are
 * returned as the activity result.
 */
class SupportPickActivity : BaseActivity() {

    /**
     * EXTRA_KINDS is read as a comma-separated list, and the last two keys name the result extras.
     */
    companion object {
        const val EXTRA_KINDS = "support_kinds"
        const val EXTRA_TARGET_NAME = "support_target_name"
        const val EXTRA_FILE_PATH = "support_file_path"
        const val EXTRA_FILE_NAME = "support_file_name"
    }

    private lateinit var adapter: PickAdapter

    /**
     * An empty list means any kind is accepted by onPicked; the default applies only when the
     * extra is absent.
     */
    private var kinds: List<String> = SupportMatch.FORMAT_KINDS
    private var targetName: String = ""
    /**
     * allHits is loaded once per onCreate, and shown is the filtered and ordered subset the
     * adapter and click handler index into.
     */
    private var allHits: List<SupportHit> = emptyList()
    private var shown: List<SupportHit> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_pick)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        targetName = intent.getStringExtra(EXTRA_TARGET_NAME).orEmpty()
        // For example, " a, ,b" gives ["a","b"], while an empty extra gives an empty list rather
        // than the default.
        kinds = intent.getStringExtra(EXTRA_KINDS)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: SupportMatch.FORMAT_KINDS

        val store = App.store(this)
        // Folder names are resolved once here so that searching and drawing rows need no store
        // lookups.
        allHits = SupportStore.allFiles(store)
            .map { SupportHit(it, SupportStore.folderName(store, it.folderId)) }

        if (targetName.isNotBlank()) {
            findViewById<TextView>(R.id.tvSupPickTarget).apply {
                visibility = View.VISIBLE
                text = targetName
            }
        }

        adapter = PickAdapter()
        findViewById<ListView>(R.id.listSupPick).apply {
            setAdapter(this@SupportPickActivity.adapter)
            // getOrNull ignores a position outside shown instead of throwing.
            setOnItemClickListener { _, _, position, _ ->
                shown.getOrNull(position)?.let { onPicked(it.rec) }
            }
        }

        findViewById<EditText>(R.id.etSupSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = applySearch(s?.toString().orEmpty())
        })
        // An empty query shows every file, newest first, before the user types.
        applySearch("")

        // No suggestion is attempted without a target name or without any stored files.
        if (targetName.isNotBlank() && allHits.isNotEmpty()) suggest()
    }

    private fun applySearch(query: String) {
        shown = SupportSearch.search(allHits, query)
        val empty = findViewById<TextView>(R.id.tvSupPickEmpty)
        // allHits is tested first, so an empty store shows the no-files text rather than the
        // no-results text.
        when {
            allHits.isEmpty() -> { empty.visibility = View.VISIBLE; empty.text = getString(R.string.sup_no_files) }
            shown.isEmpty() -> { empty.visibility = View.VISIBLE; empty.text = getString(R.string.sup_no_results) }
            else -> empty.visibility = View.GONE
        }
        adapter.notifyDataSetChanged()
    }

    /** Asks the AI off-thread which format file fits the target, then shows the decided suggestion. */
    private fun suggest() {
        val box = findViewById<LinearLayout>(R.id.llSupSuggest)
        val label = findViewById<TextView>(R.id.tvSupSuggestLabel)
        val name = findViewById<TextView>(R.id.tvSupSuggestName)
        val meta = findViewById<TextView>(R.id.tvSupSuggestMeta)
        val use = findViewById<Button>(R.id.btnSupUse)
        val another = findViewById<Button>(R.id.btnSupAnother)
        box.visibility = View.VISIBLE
        label.text = getString(R.string.sup_finding)
        name.visibility = View.GONE; meta.visibility = View.GONE
        use.visibility = View.GONE; another.visibility = View.GONE

        val store = App.store(this)
        // The file list is read again here for the prompt and decision, separately from allHits.
        val files = SupportStore.allFiles(store)
        val appCtx = this
        // The AI request runs off the main thread; runCatching turns any exception into a null
        // guess, as does an Err result.
        Thread {
            val aiGuess = runCatching {
                val prompt = SupportMatch.prompt(targetName, files) { SupportStore.folderName(store, it.folderId) }
                val key = App.token(appCtx) ?: ""
                when (val r = AiClient(key).generateDocumentText(
                    prompt,
                    "You match a report to the one stored format file that fits it best. Answer with the EXACT file name from the list, and nothing else. If no file fits, answer NONE.",
                    256
                )) {
                    is AiClient.Result.Ok -> r.value
                    is AiClient.Result.Err -> null
                }
            }.getOrNull()

            // decide still runs with a null guess, and its viaAi flag selects which label is
            // shown.
            val decided = SupportMatch.decide(aiGuess, files, targetName, kinds)
            runOnUiThread {
                // The activity may have closed while the request ran, so its views are left
                // untouched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (decided == null) {
                    label.text = getString(R.string.sup_none)
                    return@runOnUiThread
                }
                val f = decided.file
                label.text = getString(
                    if (decided.viaAi) R.string.sup_suggested_ai else R.string.sup_suggested_match
                )
                name.visibility = View.VISIBLE
                name.text = f.name
                meta.visibility = View.VISIBLE
                meta.text = listOf(
                    SupportStore.folderName(store, f.folderId),
                    SupportTypes.label(f.name),
                    FileSizes.label(f.sizeBytes)
                ).joinToString(" · ")
                use.visibility = View.VISIBLE
                another.visibility = View.VISIBLE
                // Using the suggestion goes through onPicked, so the kind and existence checks
                // still apply to it.
                use.setOnClickListener { onPicked(f) }
                // Dismissing only hides the suggestion box; the list stays usable.
                another.setOnClickListener { box.visibility = View.GONE }
            }
        }.start()
    }

    /** A file was chosen — reject it if its kind is not accepted, otherwise return its path and name. */
    private fun onPicked(rec: SupportFileRec) {
        // A file whose kind is not in kinds is refused with a message and the activity stays open.
        if (kinds.isNotEmpty() && !kinds.contains(rec.kind)) {
            Toast.makeText(this, R.string.sup_cannot_fill, Toast.LENGTH_LONG).show()
            return
        }
        val file = SupportStore.fileOf(App.store(this), rec)
        // A record whose file is gone from disk is reported instead of returning a dead path.
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
            return
        }
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_FILE_PATH, file.absolutePath)
                .putExtra(EXTRA_FILE_NAME, rec.name)
        )
        finish()
    }

    /**
     * Reads shown at draw time, reuses convertView when given, and uses the list position as the
     * item id.
     */
    private inner class PickAdapter : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int): SupportHit = shown[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_folder_row, parent, false)
            val hit = shown[position]
            v.findViewById<TextView>(R.id.tvFolderRowName).text = hit.rec.name
            v.findViewById<TextView>(R.id.tvFolderRowSub).text = listOf(
                hit.folderName, SupportTypes.label(hit.rec.name), FileSizes.label(hit.rec.sizeBytes)
            ).joinToString(" · ")
            return v
        }
    }
}
