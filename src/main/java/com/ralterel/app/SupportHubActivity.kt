/*
 * Lists support folders from SupportStore with a file count for each, and opens
 * SupportFolderActivity when one is tapped. A long-press offers colour, rename and delete. The
 * folders field is one shared snapshot that the adapter and both click handlers index by position.
 * refresh reloads it from the store and redraws the list, and it runs on create, on resume and
 * after each change.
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
 * Support Hub — the list of support folders.
 */
class SupportHubActivity : BaseActivity() {

    private lateinit var adapter: SupportFolderAdapter

    /**
     * Replaced as a whole by refresh, and list positions index straight into it, so it must change
     * only together with notifyDataSetChanged.
     */
    private var folders: List<SupportFolderDef> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_hub)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        findViewById<Button>(R.id.btnSupCreateFolder).setOnClickListener { createFolderDialog() }

        adapter = SupportFolderAdapter()
        findViewById<ListView>(R.id.listSupFolders).apply {
            adapter = this@SupportHubActivity.adapter
            // The folder is passed by its id, not its position, so the target screen does not
            // depend on the list order.
            setOnItemClickListener { _, _, pos, _ ->
                val folder = folders.getOrNull(pos) ?: return@setOnItemClickListener
                startActivity(
                    Intent(this@SupportHubActivity, SupportFolderActivity::class.java)
                        .putExtra("support_folder_id", folder.id)
                )
            }
            // Long-press a folder to set its colour or rename / delete a
            // custom one.
            setOnItemLongClickListener { _, _, pos, _ ->
                folders.getOrNull(pos)?.let { folderMenu(it) }
                // Returning true consumes the long-press, so a normal item click does not fire as
                // well.
                true
            }
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the screen returns, so changes made on other screens show up in the
        // names and counts.
        refresh()
    }

    /**
     * The colour picker callbacks also call this, which restyles the rows once a colour is chosen.
     */
    fun refresh() {
        folders = SupportStore.folders(App.store(this))
        adapter.notifyDataSetChanged()
    }

    /** Add a custom folder. */
    private fun createFolderDialog() {
        val input = EditText(this).apply { hint = getString(R.string.uf_folder_name_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.uf_create_folder)
            .setView(input)
            .setPositiveButton(R.string.uf_create_folder) { _, _ ->
                val name = input.text.toString().trim()
                // A blank or whitespace-only name is ignored: the dialog closes and nothing is
                // created.
                if (name.isNotBlank()) {
                    val folder = SupportStore.createFolder(App.store(this), name)
                    // Refreshing first puts the new row in the list before the picker opens. The
                    // picker's callback refreshes again so the chosen colour is drawn.
                    refresh()
                    // Pick a colour the moment the folder is made.
                    CircleUi.showPicker(this, "supfolder:${folder.id}") { refresh() }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Long-press a folder: choose its colour, or rename / delete a custom
     *  one. Built-in folders can only be given a colour. */
    private fun folderMenu(folder: SupportFolderDef) {
        // These are parallel lists: the dialog reports the tapped index, and actions[which] maps
        // it back to a key. For example, a custom folder has colour at 0, rename at 1 and delete
        // at 2, while a built-in folder has only colour at 0.
        val labels = ArrayList<String>()
        val actions = ArrayList<String>()
        labels.add(getString(R.string.change_colour)); actions.add("colour")
        if (!folder.builtin) {
            labels.add(getString(R.string.uf_rename)); actions.add("rename")
            labels.add(getString(R.string.uf_delete_folder)); actions.add("delete")
        }
        AlertDialog.Builder(this)
            .setTitle(folder.name)
            .setItems(labels.toTypedArray()) { _, which ->
                when (actions[which]) {
                    "colour" -> CircleUi.showPicker(this, "supfolder:${folder.id}") { refresh() }
                    "rename" -> {
                        val input = EditText(this).apply {
                            setText(folder.name); hint = getString(R.string.uf_folder_name_hint)
                        }
                        AlertDialog.Builder(this)
                            .setTitle(R.string.uf_rename)
                            .setView(input)
                            .setPositiveButton(R.string.uf_rename) { _, _ ->
                                val name = input.text.toString().trim()
                                if (name.isNotBlank()) {
                                    SupportStore.renameFolder(App.store(this), folder.id, name); refresh()
                                }
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                    }
                    "delete" -> {
                        // Deleting asks for confirmation and names the folder; only the positive
                        // button calls deleteFolder.
                        AlertDialog.Builder(this)
                            .setTitle(R.string.uf_delete_folder)
                            .setMessage(getString(R.string.sup_delete_folder_body, folder.name))
                            .setPositiveButton(R.string.delete) { _, _ ->
                                SupportStore.deleteFolder(App.store(this), folder.id); refresh()
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Reads the outer folders field directly, so after notifyDataSetChanged it shows the latest
     * snapshot.
     */
    private inner class SupportFolderAdapter : BaseAdapter() {
        override fun getCount() = folders.size
        override fun getItem(position: Int) = folders[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when one is given, and the name, count and styling are all
            // set again below, so nothing from an earlier folder stays.
            val row = convertView ?: layoutInflater.inflate(R.layout.item_folder_row, parent, false)
            val folder = folders[position]
            val store = App.store(this@SupportHubActivity)
            val name = row.findViewById<TextView>(R.id.tvFolderRowName)
            val sub = row.findViewById<TextView>(R.id.tvFolderRowSub)
            name.text = folder.name
            // The subtitle is the number of files in the folder, read from the store each time the
            // row is drawn.
            sub.text = SupportStore.filesIn(store, folder.id).size.toString()
            // Styling uses the same "supfolder:" plus id key that the pickers write, so a picked
            // colour appears here after refresh.
            CircleUi.styleSurface(this@SupportHubActivity, row, "supfolder:${folder.id}", name, sub)
            return row
        }
    }
}
