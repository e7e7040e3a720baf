/*
 * Searches for books over HTTP, lists what comes back, and after the user confirms, downloads the
 * chosen file into a knowledge folder and starts extracting it. The section and optional folder
 * come from the launching intent, and the section also picks the suggestion buttons, which either
 * open a link or run a search. Each search and each download runs a blocking request on its own
 * plain thread and hands the result back through runOnUiThread. The list adapter reads the shared
 * candidates field directly, and searchSeq makes sure only the newest search's results reach the
 * screen.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Book finder: searches for books in-app, shows what was found, and after the
 * user confirms downloads the chosen one into the section's knowledge folder.
 */
class FindBookActivity : BaseActivity() {

    companion object {
        /** Optional: section to file results under. Defaults to scaffolding. */
        const val EXTRA_SECTION = "find_section"

        /** Optional: folder id to file results in; otherwise the section's folder is used. */
        const val EXTRA_FOLDER_ID = "find_folder_id"

        /**
         * Caps how many search hits get a metadata request; each is a separate blocking GET, so
         * one search makes at most 9 requests.
         */
        private const val MAX_RECORDS = 8
    }

    /**
     * One client serves both the search and the download. OkHttp's read timeout is measured
     * between reads rather than over the whole body, so a large file can take longer than 120
     * seconds in total.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private var section: String = "scaffolding"
    private var wantedFolderId: String? = null
    private var candidates: List<FindBook.Candidate> = emptyList()
    /**
     * Incremented on the UI thread at each search. A worker captures its value and applies results
     * only if no later search has bumped it since.
     */
    private var searchSeq = 0
    private lateinit var adapter: CandidateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_book)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        // A missing section, or one that isSection rejects, falls back to "scaffolding".
        section = intent.getStringExtra(EXTRA_SECTION)
            ?.takeIf { KnowledgeSections.isSection(it) } ?: "scaffolding"
        // When this is null, download looks up or creates the section's folder at the moment the
        // user confirms.
        wantedFolderId = intent.getStringExtra(EXTRA_FOLDER_ID)

        val etQuery = findViewById<EditText>(R.id.etFindQuery)
        findViewById<Button>(R.id.btnFindSearch).setOnClickListener {
            val q = etQuery.text.toString().trim()
            // Input that is blank after trimming is ignored: there is no search and the status is
            // left unchanged.
            if (q.isNotBlank()) search(q)
        }

        adapter = CandidateAdapter()
        findViewById<ListView>(R.id.listFindResults).apply {
            adapter = this@FindBookActivity.adapter
            // getOrNull ignores a tap on a position the current list no longer holds.
            setOnItemClickListener { _, _, position, _ ->
                candidates.getOrNull(position)?.let { confirmDownload(it) }
            }
        }

        buildSuggestions(etQuery)
    }

    // ---- Suggested shelf ----------------------------------------------------

    private fun buildSuggestions(etQuery: EditText) {
        val box = findViewById<LinearLayout>(R.id.llFindSuggestions)
        box.removeAllViews()
        // If a suggestion has a url, only the link opens, even when a query is also set. With
        // neither set, tapping does nothing.
        KnowledgeSuggestions.forSection(section).forEach { suggestion ->
            box.addView(Button(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 6, 0, 0) }
                text = "📘  ${suggestion.title}\n${suggestion.byline}"
                setOnClickListener {
                    val url = suggestion.url
                    val q = suggestion.query
                    when {
                        // startActivity throws when no app can view the URI. runCatching turns
                        // that into the "none" status instead of a crash.
                        url != null -> runCatching {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }.onFailure {
                            findViewById<TextView>(R.id.tvFindStatus).text = getString(R.string.find_none)
                        }
                        q != null -> {
                            etQuery.setText(q)
                            search(q)
                        }
                    }
                }
            })
        }
    }

    // ---- Search -------------------------------------------------------------

    private fun search(query: String) {
        val status = findViewById<TextView>(R.id.tvFindStatus)
        val seq = ++searchSeq
        status.text = getString(R.string.find_searching)
        // The old list is cleared at once, so stale results can't be tapped while the new search
        // runs.
        candidates = emptyList()
        adapter.notifyDataSetChanged()

        Thread {
            var found: List<FindBook.Candidate> = emptyList()
            var error: Throwable? = null
            try {
                val searchJson = get(FindBook.searchUrl(query))
                val ids = FindBook.parseSearch(searchJson).take(MAX_RECORDS)
                // An item whose metadata request fails is skipped rather than failing the search.
                // For example, 8 ids with 2 failed lookups give 6 candidates. A failure of the
                // search request itself goes to error.
                found = ids.mapNotNull { (itemId, title) ->
                    val meta = runCatching { get(FindBook.metadataUrl(itemId)) }.getOrNull()
                        ?: return@mapNotNull null
                    FindBook.candidateFor(title, itemId, meta)
                }
            } catch (t: Throwable) {
                error = t
            }
            // candidates, the adapter and the views are only changed on the UI thread, which is
            // why the worker posts back here.
            runOnUiThread {
                // A newer search has started; its results take precedence over this one's.
                if (seq != searchSeq) return@runOnUiThread
                when {
                    // An error wins over an empty result; the message falls back to an empty
                    // string when the throwable has none.
                    error != null -> status.text = getString(R.string.find_failed, error.message ?: "")
                    found.isEmpty() -> status.text = getString(R.string.find_none)
                    else -> {
                        status.text = ""
                        candidates = found
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }.start()
    }

    /**
     * Blocks the calling thread, so it is only called from workers. A non-2xx code throws
     * IllegalStateException through check, and a missing body throws through error(); the search
     * worker catches both.
     */
    private fun get(url: String): String {
        val req = Request.Builder().url(url)
            .header("User-Agent", "RalteRel/2.7 (book finder)")
            .build()
        http.newCall(req).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            return resp.body?.string() ?: error("empty response")
        }
    }

    // ---- Confirm + download into the section --------------------------------

    private fun confirmDownload(c: FindBook.Candidate) {
        AlertDialog.Builder(this)
            .setTitle(R.string.find_confirm_title)
            .setMessage(
                getString(
                    R.string.find_confirm_body,
                    c.title, c.sourceLabel, c.format, FileSizes.label(c.sizeBytes)
                )
            )
            .setPositiveButton(R.string.btn_download) { _, _ -> download(c) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun download(c: FindBook.Candidate) {
        // ensureSectionFolder runs on the UI thread before the worker starts, so the folder exists
        // even if the download fails.
        val folderId = wantedFolderId
            ?: KnowledgeStore.ensureSectionFolder(App.store(this), section).id
        Toast.makeText(this, R.string.find_downloading, Toast.LENGTH_SHORT).show()
        Thread {
            var rec: KnowledgeFileRec? = null
            var error: Throwable? = null
            try {
                val req = Request.Builder().url(c.downloadUrl)
                    .header("User-Agent", "RalteRel/2.7 (book finder)")
                    .build()
                val bytes = http.newCall(req).execute().use { resp ->
                    check(resp.isSuccessful) { "HTTP ${resp.code}" }
                    resp.body?.bytes() ?: throw IllegalStateException("empty file")
                }
                // Keep the archive's own file extension; the title becomes the name.
                val ext = c.fileName.substringAfterLast('.', "pdf")
                // Only letters, digits, space, dot, underscore and hyphen survive, then the result
                // is cut to 80 characters. For example, "War & Peace: Vol. 1" becomes "War  Peace
                // Vol. 1".
                val safeTitle = c.title.replace(Regex("[^A-Za-z0-9 ._-]"), "").trim().take(80)
                // A title made only of removed characters is stored as "book" plus the extension.
                val name = (if (safeTitle.isBlank()) "book" else safeTitle) + "." + ext
                rec = KnowledgeStore.addFile(App.store(this), section, folderId, name, bytes, "archive.org")
            } catch (t: Throwable) {
                error = t
            }
            runOnUiThread {
                // rec is assigned only as the last step of the try, so at most one of rec and
                // error is set and only one toast path runs.
                rec?.let {
                    // Extract the new book, then confirm the download.
                    KnowledgeFolderActivity.extractBook(this, App.store(this), it) {
                        Toast.makeText(this, getString(R.string.find_downloaded) + " (${it.name})",
                            Toast.LENGTH_LONG).show()
                    }
                }
                error?.let {
                    Toast.makeText(this, getString(R.string.find_failed, it.message ?: ""),
                        Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // ---- Results list -------------------------------------------------------

    private inner class CandidateAdapter : BaseAdapter() {
        /**
         * The adapter reads the activity's candidates field directly, so every reassignment of
         * that field needs a notifyDataSetChanged call afterwards, as search does.
         */
        override fun getCount() = candidates.size
        override fun getItem(position: Int) = candidates[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuse the knowledge-file row layout; the find screen drives its own tap.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_knowledge_file, parent, false)
            val c = candidates[position]
            v.findViewById<TextView>(R.id.tvKnowFileName).text = c.title
            v.findViewById<TextView>(R.id.tvKnowFileMeta).text =
                listOf(c.sourceLabel, c.format, FileSizes.label(c.sizeBytes)).joinToString(" · ")
            v.findViewById<Button>(R.id.btnKnowOpen).visibility = View.GONE
            v.findViewById<Button>(R.id.btnKnowDownload).visibility = View.GONE
            v.findViewById<Button>(R.id.btnKnowShare).visibility = View.GONE
            return v
        }
    }
}
