/*
 * Shows the folders of one knowledge section and answers questions only from that section's books.
 * The section comes from the launching intent and falls back to scaffolding when it is missing or
 * unknown. refresh reloads the folder snapshot and the empty-books notice from the store on
 * create, on resume and after each folder change. Tapping a folder opens the folder screen, and a
 * long press offers rename or delete. Asking extracts and chunks every book's text on a worker
 * thread, retrieves passages, has the model phrase an answer, and posts the answer or error back
 * on the UI thread.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

/**
 * One knowledge section: its folders and an ask box that answers only from the
 * section's books. A miss is said plainly, never padded with general safety knowledge.
 */
class KnowledgeActivity : BaseActivity() {

    private lateinit var adapter: FolderAdapter
    /**
     * Default until onCreate checks the intent extra; it is also passed to the store calls and
     * child screens.
     */
    private var section = "scaffolding"
    /**
     * Snapshot read by the adapter and both click handlers; each refresh replaces it, so list
     * positions index this list.
     */
    private var folders = emptyList<KnowledgeFolderDef>()

    override fun getNavSection() = "KNOWLEDGE"

    /**
     * Only a launch from the knowledge corner reports a parent screen; any other origin gives
     * none.
     */
    override fun getNavParentClass(): Class<*>? =
        if (intent.getStringExtra("nav_origin") == "corner") KnowledgeCornerActivity::class.java else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        // An extra that KnowledgeSections rejects is treated the same as a missing one.
        section = intent.getStringExtra(EXTRA_SECTION)?.takeIf { KnowledgeSections.isSection(it) }
            ?: "scaffolding"

        // Any section not matched here, scaffolding included, shows the scaffolding tile title.
        findViewById<TextView>(R.id.tvKnowTitle).setText(when (section) {
            "confined" -> R.string.know_confined_title
            "fire" -> R.string.know_fire_title
            "crane" -> R.string.know_crane_title
            else -> R.string.tile_scaffolding
        })

        findViewById<Button>(R.id.btnKnowFind).setOnClickListener {
            startActivity(Intent(this, FindBookActivity::class.java)
                .putExtra("find_section", section))
        }
        findViewById<Button>(R.id.btnKnowCreateFolder).setOnClickListener { createFolderDialog() }
        findViewById<Button>(R.id.btnKnowAsk).setOnClickListener { ask() }

        adapter = FolderAdapter()
        findViewById<ListView>(R.id.listKnowFolders).apply {
            adapter = this@KnowledgeActivity.adapter
            setOnItemClickListener { _, _, pos, _ ->
                folders.getOrNull(pos)?.let {
                    startActivity(Intent(this@KnowledgeActivity, KnowledgeFolderActivity::class.java)
                        .putExtra(EXTRA_SECTION, section)
                        .putExtra("knowledge_folder_id", it.id))
                }
            }
            setOnItemLongClickListener { _, _, pos, _ ->
                folders.getOrNull(pos)?.let { folderMenu(it) }
                // Marks the long press as handled.
                true
            }
        }
        // onResume runs right after onCreate, so the first start loads the data twice.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val store = App.store(this)
        folders = KnowledgeStore.folders(store, section)
        val books = KnowledgeStore.booksIn(store, section)
        // The notice depends on books in the section, not on folders, so folders can be listed
        // while it shows.
        findViewById<TextView>(R.id.tvKnowEmpty).visibility =
            if (books.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun createFolderDialog() {
        val edit = EditText(this).apply { hint = getString(R.string.uf_folder_name_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.uf_create_folder)
            .setView(edit)
            .setPositiveButton(R.string.uf_create_folder) { _, _ ->
                val name = edit.text.toString().trim()
                // A blank or whitespace-only name is dropped silently and no folder is created.
                if (name.isNotBlank()) {
                    KnowledgeStore.createFolder(App.store(this), section, name)
                    refresh()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun folderMenu(folder: KnowledgeFolderDef) {
        val items = arrayOf(getString(R.string.uf_rename), getString(R.string.uf_delete_folder))
        AlertDialog.Builder(this).setTitle(folder.name).setItems(items) { _, which ->
            when (which) {
                0 -> {
                    val edit = EditText(this).apply {
                        setText(folder.name)
                        hint = getString(R.string.uf_folder_name_hint)
                    }
                    AlertDialog.Builder(this)
                        .setTitle(R.string.uf_rename)
                        .setView(edit)
                        .setPositiveButton(R.string.uf_rename) { _, _ ->
                            val name = edit.text.toString().trim()
                            if (name.isNotBlank()) {
                                KnowledgeStore.renameFolder(App.store(this), folder.id, name)
                                refresh()
                            }
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
                1 -> {
                    // Deletes straight from the menu, with no confirmation step.
                    KnowledgeStore.deleteFolder(App.store(this), folder.id)
                    refresh()
                }
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /** Ask the books: retrieve passages, let the model phrase the answer
     *  strictly from them, and cite the book. No passages => say so. */
    private fun ask() {
        val query = findViewById<EditText>(R.id.etKnowQuestion).text.toString().trim()
        // An empty question does nothing and leaves the previous answer on screen.
        if (query.isBlank()) return
        val answerView = findViewById<TextView>(R.id.tvKnowAnswer)
        val store = App.store(this)
        val books = KnowledgeStore.booksIn(store, section)
        // With no books the question never reaches a worker thread or the model.
        if (books.isEmpty()) {
            answerView.text = getString(R.string.know_no_books)
            return
        }
        answerView.text = getString(R.string.know_searching)
        // Extraction, retrieval and the model call run off the UI thread; every view update goes
        // through runOnUiThread.
        Thread {
            val chunks = mutableListOf<BookText.Chunk>()
            for (book in books) {
                // A book whose text cannot be extracted is skipped instead of failing the whole
                // question.
                val text = KnowledgeStore.extractedText(book, store) ?: continue
                chunks += BookText.chunks(book.name, text)
            }
            val hits = BookText.retrieve(query, chunks)
            // When no passage matches, the reply says the answer is not in the book, and the model
            // is never called.
            if (hits.isEmpty()) {
                runOnUiThread { answerView.text = getString(R.string.know_not_in_book) }
                return@Thread
            }
            // The system text limits the model to the retrieved passages, which BookText.prompt
            // puts together with the question.
            val result = AiClient(App.token(this).orEmpty()).generateDocumentText(
                BookText.prompt(query, hits),
                "You are a safety reference assistant. Answer ONLY from the book " +
                    "passages provided. If the passages do not contain the answer, say clearly " +
                    "that it is not in the book. Never use outside knowledge, never invent " +
                    "rules, numbers or standard names. Keep the answer short and practical, and " +
                    "name the book the answer comes from.",
                2048,
            )
            runOnUiThread {
                // Ok shows the model's text with a source line; Err shows its message through the
                // report_failed string.
                when (result) {
                    is AiClient.Result.Ok -> {
                        // Names each contributing book once, in first-hit order; hits from books
                        // A, B, A give "A, B".
                        val names = hits.map { it.bookName }.distinct().joinToString(", ")
                        answerView.text = result.value.trim() + "\n\n" +
                            getString(R.string.know_from_book, names)
                    }
                    is AiClient.Result.Err -> answerView.text =
                        getString(R.string.report_failed, result.message)
                }
            }
        }.start()
    }

    /**
     * Rows mirror folders by position, so folders must be replaced before notifyDataSetChanged is
     * called.
     */
    private inner class FolderAdapter : BaseAdapter() {
        override fun getCount() = folders.size
        override fun getItem(position: Int) = folders[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when one is given; both texts are set on every bind, so no
            // stale text remains.
            val row = convertView ?: layoutInflater.inflate(R.layout.item_folder_row, parent, false)
            val folder = folders[position]
            val store = App.store(this@KnowledgeActivity)
            row.findViewById<TextView>(R.id.tvFolderRowName).text = folder.name
            // The subtitle is the folder's file count, read from the store each time a row is
            // bound.
            row.findViewById<TextView>(R.id.tvFolderRowSub).text =
                KnowledgeStore.filesIn(store, folder.id).size.toString()
            return row
        }
    }

    companion object {
        /**
         * Intent key read here for the section and also sent on to the folder screen.
         */
        const val EXTRA_SECTION = "knowledge_section"
    }
}
