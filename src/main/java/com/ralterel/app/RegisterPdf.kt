package com.ralterel.app

import android.content.Context
import java.io.IOException

/**
 * Renders the active project's observations into a register PDF, grouped
 * by the bound template when there is one, and saves it to the Reports
 * library.
 */
object RegisterPdf {
    /**
     * Build the register and save it in the Reports library.
     *
     * When [observations] is null, all observations of the active project
     * are used.
     */
    @Throws(IOException::class)
    fun build(
        ctx: Context,
        store: Store,
        folderId: String = "",
        folderName: String = "",
        observations: List<Observation>? = null
    ): GeneratedReport {
        val project = App.activeProject(ctx)
            ?: throw IllegalStateException("No active project")
        // An empty list is kept as given; only null loads the whole project.
        val obs = observations ?: store.observationsOf(project.id)
        val binding = store.bindingFor(project.id)
        val boundFile = binding?.let { store.boundTemplateFile(project.id) }
        val groups = when {
            // This branch must stay ahead of the next one. A DOCX binding with a file also meets
            // that condition and would otherwise be grouped by TemplateReport.
            binding != null && boundFile != null &&
                binding.kind == "docx" -> {
                // DOCX templates supply their own grouping.
                ReportActions.docxGroups(boundFile.readBytes(), obs)
            }
            binding != null && boundFile != null ->
                TemplateReport.groupsFor(boundFile.readBytes(), obs, binding.mappings)
            else -> ReportActions.elementGroups(obs)
        }
        val reportsDir = java.io.File(ctx.cacheDir, "reports").apply { mkdirs() }
        // Named by the first eight characters of the project id, so each build overwrites that
        // project's previous file in the cache.
        val out = java.io.File(reportsDir, "register_${project.id.take(8)}.pdf")
        PdfReport.write(
            out, project, obs, store,
            Dates.today(),
            groups
        )
        val name = binding?.fileName ?: ctx.getString(R.string.pdf_register_label)
        return ReportActions.savePdfToLibrary(store, project, out, name, obs, folderId, folderName)
    }
}
