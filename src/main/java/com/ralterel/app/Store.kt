package com.ralterel.app

import java.io.File
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

/**
 * The phone's whole database: one JSON file + a photos/ folder.
 */
class Store(val dir: File) {
    private val dataFile = File(dir, "data.json")
    // Serializes load()/save() and the mutating calls across threads.
    // Reentrant so a locked block can call save() (or another locked call)
    // without self-deadlock.
    @PublishedApi
    internal val ioLock = ReentrantLock()
    /**
     * Inline, so a bare `return` inside the block returns from the calling function (defaultFolder
     * and deleteReportFolder rely on this). The finally still releases the lock on that path and
     * when the block throws.
     */
    inline fun <T> locked(block: () -> T): T {
        ioLock.lock()
        try { return block() } finally { ioLock.unlock() }
    }

    /** True if load() fell back to data.json.bak — UI can show a
     *  "recovered from backup" notice. */
    var recoveredFromBackup: Boolean = false

    /**
     * mkdirs also creates dir itself. This runs before init, which repeats the mkdirs.
     */
    val photosDir: File = File(dir, "photos").apply { mkdirs() }

    val projects = mutableListOf<Project>()
    val observations = mutableListOf<Observation>()
    val templates = mutableListOf<TemplateBinding>()
    val manpower = mutableListOf<ManpowerEntry>()
    val ltiEvents = mutableListOf<LtiEvent>()
    var reports = mutableListOf<GeneratedReport>()
    // User folders holding generated reports, across libraries. Each carries
    // a `library` key (e.g. REPORT, DOCUMENT), so one list serves them all.
    var reportFolders = mutableListOf<ReportFolderDef>()
    // Per-folder export layout format: one template (xlsx/docx/pptx) the
    // user imported for a folder. `templates/` is for project templates; this
    // is a separate concept, on disk at folderformats/<folderId>.<ext>.
    var folderFormats = mutableListOf<FolderFormat>()
    var obsFolders = mutableListOf<ObsFolderDef>()
    // Spreadsheets the user imported — kept as their own record, apart from
    // the observations list.
    var importedFiles = mutableListOf<ImportedFile>()
    // Default export layout per log section. Same storage model as
    // FolderFormat: sectionformats/<pid>_<fid>.<ext>.
    var sectionFormats = mutableListOf<SectionFormat>()
    // Legacy single-library leftovers — kept only so a one-time migration can
    // move their files into the Documents library (see migrateToStudios).
    var docFolders = mutableListOf<DocFolderDef>()
    var docFiles = mutableListOf<DocFileRec>()
    // Legacy Knowledge Base leftovers — kept so migrateKnowledgeToVault can
    // import the crane/fire/confined/scaffolding books into Documents once.
    var knowledgeFolders = mutableListOf<KnowledgeFolderDef>()
    var knowledgeFiles = mutableListOf<KnowledgeFileRec>()
    // Legacy Support Center records; loaded and saved as they are.
    var supportFolders = mutableListOf<SupportFolderDef>()
    var supportFiles = mutableListOf<SupportFileRec>()
    var plans = mutableListOf<PlanItem>()
    // User-created meeting cards (the tap-a-card-to-record ones).
    val customSlogans = mutableListOf<CustomSlogan>()
    val meetings = mutableListOf<Meeting>()
    var profile = UserProfile()
    // True once migrateToStudios has run.
    var studioMigrated = false
    // True once the Knowledge Books & Files import into Documents has run.
    var knowledgeVaultMigrated = false
    // True once vault files whose name is missing its extension have been
    // repaired from their bytes (see repairVaultFileExtensions).
    var vaultExtRepaired = false
    // Deletions not yet pushed to the cloud: (kind, id, blobRel).
    val pendingTombstones = mutableListOf<SyncTomb>()

    // Observations already seen Closed — so the close hook fires only the
    // first time an item reaches Closed, and not on later edits of that row.
    private val closedKnown = mutableSetOf<String>()

    /**
     * Construction reads data.json and may run migrations and a save on the calling thread.
     */
    init {
        dir.mkdirs()
        load()
    }

    fun load() = locked { loadImpl() }

    private fun loadImpl() {
        // Missing file: with no usable .bak this is a first run. The lists stay empty and
        // migrations do not run at load.
        if (!dataFile.exists()) {
            // data.json missing: restore from the backup if one exists.
            val bak = File(dir, "data.json.bak")
            if (bak.exists() && parseInto(bak)) {
                recoveredFromBackup = true
                runCatching { bak.copyTo(dataFile, overwrite = true) }
                runMigrations()
            } else knowledgeVaultMigrated = true // a new store holds no legacy knowledge base
            return
        }
        // Corrupt path: the bad file is moved aside, then .bak is tried. Migrations run either
        // way. If .bak also fails they run on empty lists, and their save writes a fresh
        // data.json. No data.json exists at that moment, so .bak is not rotated on that first
        // save.
        if (parseInto(dataFile)) { runMigrations(); return }
        // Corrupt: keep the bad file aside for diagnosis, then try the
        // rolling backup.
        runCatching {
            // The millisecond timestamp keeps each corrupt copy under its own name instead of
            // replacing an earlier one. renameTo reports failure by returning false.
            dataFile.renameTo(File(dir, "data.json.corrupt-${System.currentTimeMillis()}"))
        }
        val bak = File(dir, "data.json.bak")
        if (bak.exists() && parseInto(bak)) {
            recoveredFromBackup = true
            runCatching { bak.copyTo(dataFile, overwrite = true) }
        }
        runMigrations()
    }

    // Lazy data migrations — each runs once, guarded by a saved flag, and is
    // individually best-effort: a failure can never take the app down.
    private fun runMigrations() {
        // Order matters: the Studio migration runs first so the Knowledge folder it would
        // otherwise sweep does not exist yet.
        runCatching { migrateToStudios() }      // Report/Document Studio structure
        runCatching { migrateKnowledgeToVault() }// Knowledge → Documents
        runCatching { repairVaultFileExtensions() }// restore lost extensions
    }

    /** Parse one JSON file into the lists/profile; true on success. */
    private fun parseInto(file: File): Boolean {
        // Every list is emptied first. When data.json fails to parse and .bak is tried next, the
        // second attempt starts from empty instead of adding to whatever the failed attempt had
        // loaded. pendingTombstones is not touched here.
        projects.clear(); observations.clear(); templates.clear()
        manpower.clear(); ltiEvents.clear(); reports.clear(); plans.clear()
        meetings.clear(); customSlogans.clear()
        reportFolders.clear()
        folderFormats.clear(); obsFolders.clear(); importedFiles.clear()
        sectionFormats.clear()
        docFolders.clear(); docFiles.clear()
        knowledgeFolders.clear(); knowledgeFiles.clear()
        supportFolders.clear(); supportFiles.clear()
        profile = UserProfile()
        // Any exception while reading or mapping counts as a failed parse.
        return runCatching {
            val root = MiniJson.obj(MiniJson.parse(file.readText()))
            // A valid, populated store must have a projects list. If the file
            // parses but lacks it, treat it as corrupt so load() falls back to
            // data.json.bak rather than silently setting up a blank store.
            if (root["projects"] !is List<*>) return@runCatching false
            MiniJson.arr(root["projects"]).forEach { projects.add(Project.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["observations"]).forEach { observations.add(Observation.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["templates"]).forEach { templates.add(TemplateBinding.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["manpower"]).forEach { manpower.add(ManpowerEntry.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["ltiEvents"]).forEach { ltiEvents.add(LtiEvent.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["reports"]).forEach { reports.add(GeneratedReport.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["plans"]).forEach { plans.add(PlanItem.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["meetings"]).forEach { meetings.add(Meeting.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["customSlogans"]).forEach { customSlogans.add(CustomSlogan.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["reportFolders"]).forEach { reportFolders.add(ReportFolderDef.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["obsFolders"]).forEach { obsFolders.add(ObsFolderDef.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["importedFiles"]).forEach { importedFiles.add(ImportedFile.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["folderFormats"]).forEach { folderFormats.add(FolderFormat.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["sectionFormats"]).forEach { sectionFormats.add(SectionFormat.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["docFolders"]).forEach { docFolders.add(DocFolderDef.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["docFiles"]).forEach { docFiles.add(DocFileRec.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["knowledgeFolders"]).forEach { knowledgeFolders.add(KnowledgeFolderDef.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["knowledgeFiles"]).forEach { knowledgeFiles.add(KnowledgeFileRec.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["supportFolders"]).forEach { supportFolders.add(SupportFolderDef.fromMap(MiniJson.obj(it))) }
            MiniJson.arr(root["supportFiles"]).forEach { supportFiles.add(SupportFileRec.fromMap(MiniJson.obj(it))) }
            // A missing profile keeps the default UserProfile set above.
            root["profile"]?.let { profile = UserProfile.fromMap(MiniJson.obj(it)) }
            // Backfill the reportTag for records saved without a valid one:
            // inherit the document type of the project they're in.
            for (o in observations) {
                // Relies on projects being parsed above: project() looks a record's project up in
                // the list that was just filled. A record whose project is missing gets
                // normalize(null).
                if (o.reportTag !in ReportTypes.ALL) {
                    o.reportTag = ReportTypes.normalize(project(o.projectId)?.reportType)
                }
            }
            // Seed "already closed" so a Closed item never fires the close
            // hook again.
            closedKnown.clear()
            // Rebuilt on every successful load, so items already Closed on disk never fire the
            // close hook.
            closedKnown.addAll(observations.filter { it.status == "Closed" }.map { it.id })
            // One-time migration flags.
            studioMigrated = root["studioMigrated"] == true
            knowledgeVaultMigrated = root["knowledgeVaultMigrated"] == true
            vaultExtRepaired = root["vaultExtRepaired"] == true
            true
        }.getOrDefault(false)
    }

    /** Write the whole db: write to .tmp, swap it in, keep the previous
     *  file as .bak. */
    fun save() = locked { saveImpl() }

    private fun saveImpl() {
        // A linked map keeps the keys in this order in the written JSON. pendingTombstones and
        // closedKnown are not part of it and live only in memory.
        val root = linkedMapOf<String, Any?>(
            "projects" to projects.map { it.toMap() },
            "observations" to observations.map { it.toMap() },
            "templates" to templates.map { it.toMap() },
            "manpower" to manpower.map { it.toMap() },
            "plans" to plans.map { it.toMap() },
            "meetings" to meetings.map { it.toMap() },
            "customSlogans" to customSlogans.map { it.toMap() },
            "ltiEvents" to ltiEvents.map { it.toMap() },
            "reports" to reports.map { it.toMap() },
            "reportFolders" to reportFolders.map { it.toMap() },
            "obsFolders" to obsFolders.map { it.toMap() },
            "importedFiles" to importedFiles.map { it.toMap() },
            "folderFormats" to folderFormats.map { it.toMap() },
            "sectionFormats" to sectionFormats.map { it.toMap() },
            "docFolders" to docFolders.map { it.toMap() },
            "docFiles" to docFiles.map { it.toMap() },
            "studioMigrated" to studioMigrated,
            "knowledgeVaultMigrated" to knowledgeVaultMigrated,
            "vaultExtRepaired" to vaultExtRepaired,
            "knowledgeFolders" to knowledgeFolders.map { it.toMap() },
            "knowledgeFiles" to knowledgeFiles.map { it.toMap() },
            "supportFolders" to supportFolders.map { it.toMap() },
            "supportFiles" to supportFiles.map { it.toMap() },
            "profile" to profile.toMap(),
        )
        val tmp = File(dir, "data.json.tmp")
        // The full JSON goes to .tmp before data.json is touched, so a failed or partial write
        // leaves the current data.json and .bak intact.
        tmp.writeText(MiniJson.write(root))
        val bak = File(dir, "data.json.bak")
        if (dataFile.exists()) {
            // Between the rename to .bak here and the rename of .tmp below, data.json does not
            // exist. A crash in that gap is covered by loadImpl's missing-file branch, which
            // restores from .bak.
            runCatching { if (bak.exists()) bak.delete() }
            runCatching { dataFile.renameTo(bak) }
        }
        if (!tmp.renameTo(dataFile)) {
            // If the rename fails, fall back to copy.
            runCatching { tmp.copyTo(dataFile, overwrite = true); tmp.delete() }
        }
        // The file is committed above, so observers run only now.
        SyncHooks.storeSaved(this)
    }

    // ---- Imported spreadsheets (tracked apart from the obs list)

    /** Record an imported spreadsheet (see [importedFiles]), replacing an
     *  earlier record with the same id. */
    fun recordImport(rec: ImportedFile) {
        locked {
            // Replaces by project and file hash, so the same import recorded twice leaves one record.
            importedFiles.removeAll { it.projectId == rec.projectId && it.sha256 == rec.sha256 }
            importedFiles.add(rec)
            save()
        }
    }

    // ---- Projects --------------------------------------------------

    fun addProject(p: Project) = locked { projects.add(p); save() }

    fun project(id: String) = projects.firstOrNull { it.id == id }

    fun saveProfile(p: UserProfile) = locked { profile = p; save() }

    fun profileDir(): File = File(dir, "profile").apply { mkdirs() }

    // ---- Observations ----------------------------------------------

    fun observationsOf(projectId: String): List<Observation> = locked {
        observations
            .filter { it.projectId == projectId }
            .sortedBy { it.itemNo }
    }

    fun openObservationsOf(projectId: String): List<Observation> = locked {
        observationsOf(projectId).filter { it.status == "Open" }
    }

    /** Attach the next log number for a NEW item and save. Only this
     *  (create) path assigns numbers — editing an old item never
     *  touches them, and deleting one never renumbers the rest. */
    fun addObservation(o: Observation) = locked {
        // Unknown project: nothing is added, no number is used, and nothing is saved.
        val p = project(o.projectId) ?: return@locked
        // Keep the caller's report-type tag if it is valid; otherwise
        // inherit the project's current type.
        if (o.reportTag !in ReportTypes.ALL) o.reportTag = ReportTypes.normalize(p.reportType)
        // Example: nextItemNo 5 gives this item number 5 and leaves the project at 6. The project
        // change is written by the same save() as the new item.
        o.itemNo = p.nextItemNo
        p.nextItemNo += 1
        observations.add(o)
        save()
        SyncHooks.observationAdded(o)
        // Recorded in closedKnown before the hook fires, so a later update() of this item does not
        // fire it again.
        if (o.status == "Closed") { closedKnown.add(o.id); SyncHooks.observationClosed(o) }
    }

    fun update(o: Observation) = locked {
        // Swap the given instance in by id.
        val i = observations.indexOfFirst { it.id == o.id }
        // An id not in the list is not added, and save still runs.
        if (i >= 0) observations[i] = o
        save()
        // Fire the close hook only the FIRST time an item reaches Closed —
        // edits to an already-closed item don't refire it.
        if (o.status == "Closed" && closedKnown.add(o.id)) SyncHooks.observationClosed(o)
    }

    /** All unique responsible names used in the DB. */
    fun responsibleHistory(): List<String> =
        observations.map { it.responsible }.filter { it.isNotBlank() }.distinct()

    /** Counts for the project overview cards. */
    fun counts(projectId: String, today: String): Triple<Int, Int, Int> {
        val list = observationsOf(projectId)
        return Triple(
            list.count { it.status == "Open" },
            list.count { it.status == "Closed" },
            list.count { it.isOverdue(today) }
        )
    }

    /**
     * rel is resolved against the store directory, not photosDir.
     */
    fun photoFile(rel: String): File = File(dir, rel)

    // ---- Templates (dropdown + layout) -----------------------------

    fun bindingFor(projectId: String) =
        templates.firstOrNull { it.projectId == projectId }

    /** Where a project's template copy lives on disk. */
    fun templateFile(projectId: String, kind: String = "xlsx"): File {
        val d = File(dir, "templates").apply { mkdirs() }
        return File(d, "$projectId.$kind")
    }

    /** The bound template file for this project, or null if none. */
    fun boundTemplateFile(projectId: String): File? {
        val b = bindingFor(projectId) ?: return null
        val f = templateFile(projectId, b.kind)
        // A binding whose file is missing on this device counts as none.
        return if (f.exists()) f else null
    }

    /** Save (or replace) the shared template for this specific project. */
    fun setBinding(b: TemplateBinding) = locked {
        val i = templates.indexOfFirst { it.projectId == b.projectId }
        // One binding per project: an existing one is replaced in place.
        if (i >= 0) templates[i] = b else templates.add(b)
        save()
    }

    /** Forget a project's template and delete its files on this device;
     *  a tombstone is queued for the cloud copy. */
    fun removeBinding(projectId: String) = locked {
        val gone = bindingFor(projectId)
        // A tombstone is queued only when a binding existed, and its path uses that binding's
        // kind.
        if (gone != null) pendingTombstones.add(
            SyncTomb("templates", projectId, "templates/$projectId.${gone.kind}")
        )
        templates.removeAll { it.projectId == projectId }
        // Also clear both possible file extensions on this device.
        templateFile(projectId, "xlsx").delete()
        templateFile(projectId, "docx").delete()
        save()
    }

    // ---- Manpower / manhours ----------------------------------------

    fun manpowerOf(projectId: String): List<ManpowerEntry> = locked {
        manpower.filter { it.projectId == projectId }.sortedBy { it.date }
    }

    fun ltiEventsOf(projectId: String): List<LtiEvent> = locked {
        ltiEvents.filter { it.projectId == projectId }.sortedBy { it.date }
    }

    /** Insert or update the manpower row for (project, date). */
    fun setManpower(e: ManpowerEntry) = locked {
        // One row per (project, date). A second entry for the same day updates the existing row.
        val i = manpower.indexOfFirst { it.projectId == e.projectId && it.date == e.date }
        if (i >= 0) {
            // Keep the existing row (its id and createdAt), update the numbers.
            val old = manpower[i]
            // The existing row keeps its id and createdAt, and the incoming entry's id is
            // discarded. Only the number and source fields are copied.
            old.headcount = e.headcount; old.hoursPerDay = e.hoursPerDay
            old.source = e.source
            old.otHeadcount = e.otHeadcount; old.otHours = e.otHours
        } else manpower.add(e)
        save()
    }

    /** Carry manpower forward: remove the Friday auto rows and write the
     *  planned auto rows. Does nothing when `enabled` is false. Returns how
     *  many rows changed; saves only when it's > 0. */
    fun applyAutoCarry(projectId: String, today: String, enabled: Boolean): Int = locked {
        if (!enabled) return@locked 0
        val mine = manpowerOf(projectId)
        val fris = ManhoursAuto.fridayAutoDays(mine)
        val want = ManhoursAuto.plan(mine, today)
        if (want.isEmpty() && fris.isEmpty()) return@locked 0
        // Friday rows are removed before planned rows are written, so a plan for one of those
        // dates is added as a new row.
        for (f in fris) {
            // Tombstoned before removal, so the deletion reaches the cloud copy.
            pendingTombstones.add(SyncTomb("manpower", f.id))
            manpower.removeAll { it.id == f.id }
        }
        for (p in want) {
            // Matched by id first, then by (project, date), so a planned row lands on that day's
            // existing row instead of making a second row for the same date.
            val ex = manpower.firstOrNull { it.id == p.id }
                ?: manpower.firstOrNull { it.projectId == projectId && it.date == p.date }
            if (ex != null) {
                ex.headcount = p.headcount; ex.hoursPerDay = p.hoursPerDay; ex.source = p.source
                ex.otHeadcount = p.otHeadcount; ex.otHours = p.otHours
            } else manpower.add(p)
        }
        save()
        // Counts rows touched, not rows that differ. Example: 2 Friday rows removed and 3 planned
        // rows written returns 5, even if some planned rows already held the same numbers.
        want.size + fris.size
    }

    /** Delete one day's manpower row; a tombstone is queued for the cloud copy. */
    fun deleteManpower(id: String) = locked {
        // Queued whether or not a row with this id exists.
        pendingTombstones.add(SyncTomb("manpower", id))
        manpower.removeAll { it.id == id }
        save()
    }

    // ---- Manhours: pre-cutover seed & reset --------

    /** Save this project's pre-cutover seed on the Project. Returns true when
     *  saved, false when the project no longer exists. */
    fun setPreviousSafeHours(projectId: String, hours: Double, asOf: String, note: String): Boolean = locked {
        val p = projects.firstOrNull { it.id == projectId } ?: return@locked false
        p.previousSafeHours = hours; p.previousSafeAsOf = asOf; p.previousSafeNote = note
        save()
        true
    }

    /** Wipe ALL manpower rows for the project (each tombstoned so the
     *  deletion syncs too) and clear the seed. Returns how many were removed. */
    fun resetManpower(projectId: String): Int = locked {
        // Captured before removal, so the tombstones and the returned count cover exactly the
        // deleted rows. Example: 12 rows for the project gives 12 tombstones and returns 12.
        val rows = manpower.filter { it.projectId == projectId }
        for (e in rows) pendingTombstones.add(SyncTomb("manpower", e.id))
        manpower.removeAll { it.projectId == projectId }
        // A project that no longer exists still has its rows removed. There is just no seed to
        // clear.
        projects.firstOrNull { it.id == projectId }?.let {
            it.previousSafeHours = 0.0; it.previousSafeAsOf = ""; it.previousSafeNote = ""
        }
        save()
        rows.size
    }

    // ---- LTI events ----

    /** Add a manual LTI event. */
    fun addLti(e: LtiEvent) = locked { ltiEvents.add(e); save() }

    fun deleteLti(id: String) = locked {
        pendingTombstones.add(SyncTomb("ltiEvents", id))
        ltiEvents.removeAll { it.id == id }
        save()
    }

    // ---- Generated reports (export history, per project) -----------

    /** Reports for one project, newest first. */
    fun reportsOf(projectId: String): List<GeneratedReport> =
        reports.filter { it.projectId == projectId }
            .sortedByDescending { it.generatedAt }

    /** Saved documents for one project, newest first. */
    fun documentsOf(projectId: String): List<GeneratedReport> =
        reports.filter { it.projectId == projectId && it.reportType == "DOCUMENT" }
            .sortedByDescending { it.generatedAt }

    /** Just the non-empty ref numbers already used for this project + doc
     *  type — cheaper than rebuilding full records when only dup-checking. */
    fun documentRefsOf(projectId: String, docType: String): List<String> =
        reports.filter { it.projectId == projectId && it.reportType == "DOCUMENT" &&
            it.docType == DocTypes.normalize(docType) }.map { it.docRef }.filter { it.isNotEmpty() }

    fun addReport(r: GeneratedReport) = locked {
        reports.add(r); save()
        SyncHooks.reportAdded(r)
    }

    /** Resolve the saved file. New layout → reports/<X>/<name>; legacy reports
     *  may still live flat under reports/. fileRel always wins if present. */
    fun reportFile(r: GeneratedReport): File {
        // fileRel wins when that file exists. The legacy flat path is tried only for types that
        // have a subdir. If neither exists the fileRel path is returned, so callers must check
        // exists().
        val f = File(dir, r.fileRel)
        if (f.exists()) return f
        if (ReportFolders.subdirFor(r.reportType) != null) {
            val legacy = File(dir, "reports/${r.fileName}")
            if (legacy.exists()) return legacy
        }
        return f
    }

    /** The folder a report type's files are written into (created). */
    fun reportDirFor(reportType: String): File {
        val sub = ReportFolders.subdirFor(reportType)
        // A type with no subdir writes straight into reports/.
        return if (sub != null) File(File(dir, "reports"), sub).apply { mkdirs() }
        else File(dir, "reports").apply { mkdirs() }
    }

    /** Saved reports in one filing folder, newest first. */
    fun reportsInFolder(folder: String): List<GeneratedReport> =
        reports.filter { ReportFolders.folderOf(it) == folder }
            .sortedByDescending { it.generatedAt }

    // ---- User folders for generated reports (not per project) -------

    /** Find-or-create of the "My Reports" folder, held under the ioLock so
     *  two concurrent callers can't both append it. */
    fun defaultReportFolder(): ReportFolderDef = locked {
        // Not saved here. The folder is inserted at index 0 and persists with the caller's next
        // save.
        reportFolders.firstOrNull { it.id == "my-reports" }
            ?: ReportFolderDef("my-reports", "My Reports", 0L).also {
                reportFolders.add(0, it)
            }
    }

    /** A specific report folder by id, or null when it doesn't exist. */
    fun reportFolderDef(id: String): ReportFolderDef? = reportFolders.firstOrNull { it.id == id }

    /** User folders for the REPORT library. */
    fun userReportFolders(): List<ReportFolderDef> = userFolders("REPORT")

    /** The rooted default folder for a library — used as the automatic
     *  filing target. Created when missing. */
    fun defaultFolder(library: String): ReportFolderDef {
        // Same check-then-append race as defaultReportFolder — hold the ioLock.
        locked {
            if (library == "DOCUMENT") {
                // The DOCUMENT default is inserted at index 0 and not saved. Callers persist it
                // with their own save. Any other library gets the REPORT default.
                reportFolders.firstOrNull { it.id == "my-documents" }?.let { return it }
                val def = ReportFolderDef("my-documents", "My Documents", 0L, "DOCUMENT")
                return def.also { reportFolders.add(0, it) }
            }
            return defaultReportFolder()
        }
    }

    /** System folder for imported scans. */
    fun ensureScannedFolder(): ReportFolderDef {
        locked {
            // Appended at the end and not saved. It is persisted by the next save.
            reportFolders.firstOrNull { it.id == "scanned-documents" }?.let { return it }
            return ReportFolderDef("scanned-documents", "Scanned Documents", 0L,
                "DOCUMENT").also { reportFolders.add(it) }
        }
    }

    /** User folders for a library, A→Z; the library's system folder floats
     *  to the top. */
    fun userFolders(library: String): List<ReportFolderDef> {
        // Called first so the library's system folder exists before filtering. Sort: the system
        // folder gets key 0 and the rest key 1, then names A→Z ignoring case (e.g. "my documents",
        // "Audits", "fire").
        val system = defaultFolder(library)
        return reportFolders.filter { it.library == library }
            .sortedWith(compareBy<ReportFolderDef> { if (it.id == system.id) 0 else 1 }
                .thenBy { it.name.lowercase() })
    }

    /** Create a folder under a library (defaults to Reports). */
    fun createReportFolder(name: String, library: String = "REPORT"): ReportFolderDef {
        locked {
            // The name is trimmed here. Duplicate names are allowed, and filingFolder is the path
            // that reuses one.
            val def = ReportFolderDef(name = name.trim(), library = library)
            reportFolders.add(def)
            save()
            return def
        }
    }

    /** Find-or-create a filing folder by name: returns the existing folder of
     *  that name in [library], else creates it. */
    fun filingFolder(library: String, name: String): ReportFolderDef {
        locked {
            val n = name.trim()
            // The name is trimmed before matching, and the match is case-sensitive: "Audits" and
            // "audits" are different folders here.
            reportFolders.firstOrNull { it.library == library && it.name == n }?.let { return it }
            // createReportFolder takes the same lock again. The lock is reentrant, so this does
            // not block.
            return createReportFolder(n, library)
        }
    }

    fun renameReportFolder(id: String, name: String) {
        locked {
            val f = reportFolderDef(id) ?: return@locked
            f.name = name.trim()
            // Keep denormalized display name on every report in that folder.
            reports.forEach { if (it.folderId == id) it.folderName = f.name }
            save()
        }
    }

    fun deleteReportFolder(id: String): Boolean {
        locked {
            // Can't delete the system default folder (either library).
            if (id == "my-reports" || id == "my-documents") return false
            val target = reportFolderDef(id) ?: return false
            // The fallback comes from the folder's own library, so moved reports stay visible in
            // that library.
            val fallback = defaultFolder(target.library)
            reports.forEach {
                if (ReportFolders.effectiveFolderId(it) == id) {
                    it.folderId = fallback.id
                    it.folderName = fallback.name
                }
            }
            // Drop this folder's default-format mapping + its template file.
            folderFormatFile(id).delete()
            folderFormats.removeAll { it.folderId == id }
            reportFolders.remove(target)
            save()
            return true
        }
    }

    // ---- Documents vault ------

    /** Saved files whose effective folder is this one, newest first. */
    fun reportsInUserFolder(folderId: String): List<GeneratedReport> =
        reports.filter { ReportFolders.effectiveFolderId(it) == folderId }
            .sortedByDescending { it.generatedAt }

    /** Store real file bytes into a Documents folder. */
    fun addVaultFile(folderId: String, displayName: String, bytes: ByteArray): GeneratedReport {
        locked {
            // An unknown folder, or one from another library, falls back to the DOCUMENT default.
            val folder = reportFolderDef(folderId)?.takeIf { it.library == "DOCUMENT" }
                ?: defaultFolder("DOCUMENT")
            val dirDocs = reportDirFor("DOCUMENT")
            // Every DOCUMENT file shares one directory whatever its folder, so names on disk are
            // reserved as well as this folder's records. Otherwise a file filed in another folder
            // could be overwritten.
            val taken = HashSet<String>().apply {
                addAll(reportsInUserFolder(folder.id).map { it.fileName })
                addAll(dirDocs.list()?.toList() ?: emptyList())
            }
            val name = VaultImport.uniqueName(VaultImport.safeName(displayName), taken)
            File(dirDocs, name).writeBytes(bytes)
            val r = GeneratedReport(
                projectId = "", reportType = "DOCUMENT", fileName = name,
                title = displayName, docType = "FILE", folderId = folder.id, folderName = folder.name
            )
            reports.add(r); save()
            return r
        }
    }

    /** Import a file's bytes into the vault under a unique name in the folder,
     *  create a file record, return it. `alsoTaken` extends the collision set
     *  so a batched import can't hand two files the same name. */
    fun importVaultFile(
        folderId: String, displayName: String, bytes: ByteArray,
        alsoTaken: Set<String> = emptySet()
    ): GeneratedReport {
        locked {
            val folder = reportFolderDef(folderId)?.takeIf { it.library == "DOCUMENT" }
                ?: defaultFolder("DOCUMENT")
            val dirDocs = reportDirFor("DOCUMENT")
            // Same collision set as addVaultFile, plus the names this batch has already claimed
            // (see importVaultFiles).
            val taken = HashSet<String>().apply {
                addAll(reportsInUserFolder(folder.id).map { it.fileName })
                addAll(dirDocs.list()?.toList() ?: emptyList())
                addAll(alsoTaken)
            }
            val name = VaultImport.uniqueName(VaultImport.safeName(displayName), taken)
            File(dirDocs, name).writeBytes(bytes)
            val r = GeneratedReport(
                projectId = "", reportType = "DOCUMENT", fileName = name,
                title = name, docType = "FILE", folderId = folder.id, folderName = folder.name
            )
            reports.add(r); save()
            return r
        }
    }

    /** Import a batch guaranteeing unique names: one pass tracks every
     *  claimed name, so nameless sources can't overwrite each other. An item
     *  that can't be read or written is reported as failed, never dropped. */
    fun importVaultFiles(
        folderId: String, items: List<VaultImport.Item>
    ): VaultImport.Result {
        locked {
            val imported = mutableListOf<GeneratedReport>()
            val failed = mutableListOf<String>()
            val taken = HashSet<String>()
            for (item in items) {
                val bytes = item.bytes
                // An item with no bytes is reported as failed without touching disk.
                if (bytes == null) { failed.add(item.name); continue }
                try {
                    // Each item is saved separately. A batch of n items saves n times, and items
                    // imported before a failure stay imported.
                    val r = importVaultFile(folderId, item.name, bytes, taken)
                    taken.add(r.fileName)
                    imported.add(r)
                } catch (_: Throwable) { failed.add(item.name) }
            }
            return VaultImport.Result(imported, failed)
        }
    }

    /** One-time repair: some vault files were named WITHOUT their proper
     *  extension ("test7" for an image), so the preview couldn't pick a
     *  viewer. For each such file: sniff the type from the first bytes,
     *  rename the file on disk, and fix its record. Files whose type can't be
     *  determined are left untouched. Runs once, guarded by the
     *  `vaultExtRepaired` flag. */
    fun repairVaultFileExtensions() {
        locked {
            // The flag is set before any work. If a step throws, the migration is still marked
            // done in memory, but it is persisted only by the save at the end. A run that throws
            // before that save will run again on the next load.
            if (vaultExtRepaired) return@locked
            vaultExtRepaired = true
            val dirDocs = reportDirFor("DOCUMENT")
            // Names already in use — to reserve against.
            val taken = HashSet<String>().apply {
                // Every report's file name is reserved, not just documents, plus whatever is
                // already in the directory.
                addAll(reports.map { it.fileName })
                addAll(dirDocs.list()?.toList() ?: emptyList())
            }
            for (r in reports.toList()) {
                // Only FILE records are repaired. Any dot counts as an existing extension, so
                // "v1.final" is skipped.
                if (r.docType != "FILE" || r.fileName.isBlank()) continue
                if (r.fileName.contains('.')) continue // already has an extension
                val f = File(dirDocs, r.fileName)
                if (!f.exists()) continue
                // Reads at most 8 bytes with one read, which may return fewer. An empty file reads
                // -1, giving an empty header.
                val head = runCatching { f.inputStream().use { s ->
                    val b = ByteArray(8); val n = s.read(b); if (n <= 0) ByteArray(0) else b.copyOf(n)
                } }.getOrNull() ?: continue
                val ext = VaultImport.sniffExt(head, r.title) ?: continue
                // Example: "test7" sniffed as png becomes "test7.png", or a variant from
                // uniqueName if that name is taken.
                val newName = VaultImport.uniqueName("${r.fileName}.${ext}", taken)
                // If the rename fails the record keeps its old name and the new name is not
                // reserved.
                if (runCatching { f.renameTo(File(dirDocs, newName)) }.getOrDefault(false)) {
                    taken.add(newName)
                    r.fileName = newName
                }
            }
            // Saves even when no file was renamed, so the flag set above is written to disk.
            save()
        }
    }

    /** One-time fold of the legacy Documents library into the Documents
     *  Studio library. Guarded by the persisted studioMigrated flag.
     *
     *  Real file bytes are copied into the Documents reports dir under a
     *  collision-safe name; a file whose source is missing or fails to copy
     *  gets no record. */
    fun migrateToStudios() {
        locked {
            if (studioMigrated) return@locked
            // Marked done up front, like repairVaultFileExtensions. The flag reaches disk only
            // through the save at the end.
            studioMigrated = true

            // 1) Fold legacy Documents folders into the Documents library
            val docToDstFid = HashMap<String, String>()
            // Oldest first: when two legacy folders share a name, the older one creates the
            // Documents folder and the newer one merges into it.
            for (df in docFolders.sortedBy { it.createdAt }) {
                // "saved-files" keeps its id. Other legacy folders are matched by name and take
                // whatever id the existing or new folder has.
                val dst = if (df.id == "saved-files") {
                    reportFolders.firstOrNull { it.id == df.id }
                        ?: ReportFolderDef(df.id, df.name, df.createdAt, "DOCUMENT").also { reportFolders.add(it) }
                } else {
                    reportFolders.firstOrNull { it.library == "DOCUMENT" && it.name == df.name }
                        ?: ReportFolderDef(name = df.name, createdAt = df.createdAt, library = "DOCUMENT")
                            .also { reportFolders.add(it) }
                }
                // Forced to DOCUMENT even when a folder with this id already existed under another
                // library.
                dst.library = "DOCUMENT"
                docToDstFid[df.id] = dst.id
            }

            // 2) Fold loose Documents files into the Documents library — copy
            //    the bytes into the vault, then delete the source.
            if (docFiles.isNotEmpty()) {
                if (reportFolders.none { it.id == "saved-files" }) {
                    reportFolders.add(ReportFolderDef("saved-files", "Saved Files", 0L, "DOCUMENT"))
                    // Maps the id to itself, so files filed under "saved-files" without a legacy
                    // folder entry still resolve to it.
                    docToDstFid.putIfAbsent("saved-files", "saved-files")
                }
            }
            val docsDir = reportDirFor("DOCUMENT")
            for (f in docFiles) {
                val src = DocsStore.fileOf(this, f)
                val targetId = docToDstFid[f.folderId] ?: "my-documents"
                // "my-documents" may not exist yet. defaultFolder then creates it.
                val target = reportFolderDef(targetId) ?: defaultFolder("DOCUMENT")
                // The directory is listed again for each file, so names copied earlier in this
                // loop count as taken.
                val safe = ReportFiles.unique(f.name, docsDir.list()?.toSet() ?: emptySet())
                // overwrite=false makes copyTo throw if the target exists. That counts as not
                // merged, so the file gets no record.
                val merged = src.exists() && runCatching { src.copyTo(File(docsDir, safe), overwrite = false) }.isSuccess
                if (merged) {
                    // Keeps the legacy file's id on the new record.
                    reports.add(GeneratedReport(
                        id = f.id, projectId = "", reportType = "DOCUMENT", fileName = safe,
                        generatedAt = f.createdAt, title = f.name, docType = "FILE",
                        folderId = target.id, folderName = target.name
                    ))
                    // The source is deleted only after the copy succeeded and the record was
                    // added.
                    runCatching { src.delete() }
                }
            }
            docFiles.clear()
            docFolders.clear()

            // 3) Sweep — any Documents report whose folder is missing or of
            //    another library moves to a folder OF ITS OWN LIBRARY: an
            //    identically-named folder if it exists, else the system default.
            //    A mismatched folder↔library pair makes the row invisible in
            //    every listing.
            for (r in reports) {
                // Reports with no Studio library are left alone.
                val homeLib = StudioLibraries.libraryOf(r) ?: continue // project reports stay
                if (r.reportType != "DOCUMENT") continue
                val current = if (r.folderId.isNotBlank()) reportFolderDef(r.folderId) else null
                if (current != null && current.library == homeLib) continue
                // Prefers a same-named folder in the home library, creating it if missing. A blank
                // folder name goes to the library's default.
                val target = if (r.folderName.isNotBlank()) {
                    reportFolders.firstOrNull { it.library == homeLib && it.name == r.folderName }
                        ?: ReportFolderDef(name = r.folderName, library = homeLib).also { reportFolders.add(it) }
                } else defaultFolder(homeLib)
                r.folderId = target.id; r.folderName = target.name
            }
            save()
        }
    }

    /** One-time import of the legacy Knowledge Base into Documents. The
     *  crane / fire / confined / scaffolding files are copied into ONE
     *  "Knowledge Books & Files" folder and become real Documents. Guarded by
     *  the persisted knowledgeVaultMigrated flag; runs AFTER migrateToStudios
     *  so the new folder is never swept by it. */
    fun migrateKnowledgeToVault() {
        locked {
            if (knowledgeVaultMigrated) return@locked
            knowledgeVaultMigrated = true
            val bookSections = listOf("crane", "fire", "confined", "scaffolding")
            val migrated = knowledgeFiles.filter { it.section in bookSections }
            if (migrated.isNotEmpty()) {
                val dstFolder = reportFolders.firstOrNull {
                    it.library == "DOCUMENT" && it.name == "Knowledge Books & Files"
                } ?: ReportFolderDef(name = "Knowledge Books & Files", library = "DOCUMENT")
                    .also { reportFolders.add(it) }
                val docsDir = reportDirFor("DOCUMENT")
                // Tracks only the files actually copied, so a failed copy keeps its metadata and
                // stays in the Knowledge Base.
                val done = HashSet<String>()
                for (kf in migrated) {
                    val src = KnowledgeStore.fileOf(this, kf)
                    val safe = ReportFiles.unique(kf.name, docsDir.list()?.toSet() ?: emptySet())
                    val moved = src.exists() && runCatching { src.copyTo(File(docsDir, safe), overwrite = false) }.isSuccess
                    if (moved) {
                        reports.add(GeneratedReport(
                            id = kf.id, projectId = "", reportType = "DOCUMENT", fileName = safe,
                            generatedAt = kf.createdAt, title = kf.name, docType = "FILE",
                            folderId = dstFolder.id, folderName = dstFolder.name
                        ))
                        done.add(kf.id)
                        runCatching { src.delete() }
                        // Drop the .txt text layer too.
                        runCatching { KnowledgeStore.textFileOf(this, kf).delete() }
                    }
                }
                // Retire the metadata of the files that were moved.
                knowledgeFiles.removeAll { it.id in done }
                // Retire the emptied section folders on disk.
                knowledgeFolders.filter { it.section in bookSections }.forEach { kfd ->
                    if (knowledgeFiles.none { it.folderId == kfd.id }) {
                        File(dir, "knowledge/${kfd.section}/${kfd.id}").deleteRecursively()
                        knowledgeFolders.remove(kfd)
                    }
                }
            }
            // Saves even when there was nothing to import, so the flag is written.
            save()
        }
    }

    // --- Manage originals (rename / move) ---------------------

    /** Rename a report's file. Returns true on success, false if the report
     *  is gone, the name is empty or already shown by another file in the
     *  same folder. The new file name comes from ReportFiles.renamedFileName. */
    fun renameReport(reportId: String, newName: String): Boolean = locked {
        val r = reports.firstOrNull { it.id == reportId } ?: return@locked false
        val display = newName.trim()
        if (display.isEmpty()) return@locked false
        val folderId = ReportFolders.effectiveFolderId(r)
        // Case-insensitive collision check against the other files shown in
        // the same folder (title, or file name when the title is blank).
        val collide = reports.any { o ->
            val t = o.title.ifBlank { o.fileName }
            o.id != reportId && ReportFolders.effectiveFolderId(o) == folderId &&
                t.trim().equals(display, ignoreCase = true)
        }
        if (collide) return@locked false
        val file = reportFile(r)
        val parent = file.parentFile ?: File(dir, "reports")
        val candidate = ReportFiles.renamedFileName(r.fileName, display, parent.list()?.toSet() ?: emptySet())
        // The file on disk is renamed only when the name actually changes and the file exists.
        // Otherwise just the record is updated.
        if (candidate != r.fileName && file.exists()) {
            val dest = File(parent, candidate)
            // Fallback when rename fails. copyTo does not overwrite, so an existing destination
            // throws out of this call.
            if (!file.renameTo(dest)) { file.copyTo(dest); file.delete() }
        }
        r.fileName = candidate
        // A blank title stays blank, so the file keeps being shown by its new file name.
        if (r.title.isNotBlank()) r.title = display
        save()
        return@locked true
    }

    /** Move a report to another filing folder. An unknown folder id falls
     *  back to the default report folder. */
    fun moveReportToFolder(reportId: String, folderId: String) = locked {
        val r = reports.firstOrNull { it.id == reportId } ?: return@locked
        // An unknown id goes to "my-reports" whatever the report's library.
        val dst = reportFolderDef(folderId) ?: defaultReportFolder()
        r.folderId = dst.id
        r.folderName = dst.name
        save()
    }

    /** Self-heal orphaned folder assignments: any folder id a report points
     *  at that has no matching definition is recreated in the folder list
     *  (its name from the report, else "Folder"). Does not save. Returns true
     *  if any folder was restored. */
    fun reconcileReportFolders(): Boolean = locked {
        var restored = false
        for (r in reports) {
            val fid = r.folderId
            // "my-reports" is skipped because defaultReportFolder recreates it. A second report
            // with the same missing id finds the folder restored by the first, so it is added
            // once.
            if (fid.isNotBlank() && fid != "my-reports" && reportFolderDef(fid) == null) {
                // The restored folder takes the report's generatedAt as createdAt, and REPORT when
                // the report has no Studio library.
                reportFolders.add(ReportFolderDef(fid, r.folderName.ifBlank { "Folder" }, r.generatedAt,
                    StudioLibraries.libraryOf(r) ?: "REPORT"))
                restored = true
            }
        }
        restored
    }

    // ---- Per-folder export formats -----------------------
    // Separate from the project template: one imported template file per folder.

    fun folderFormat(folderId: String): FolderFormat? =
        folderFormats.firstOrNull { it.folderId == folderId }

    /** Where a folder's template copy lives on disk (extension by kind). */
    fun folderFormatFile(folderId: String): File {
        val ext = folderFormat(folderId)?.kind ?: "xlsx"
        val d = File(dir, "folderformats").apply { mkdirs() }
        return File(d, "$folderId.$ext")
    }

    /** Save (or replace) the template bound to this folder. */
    fun setFolderFormat(ff: FolderFormat, bytes: ByteArray) = locked {
        folderFormats.removeAll { it.folderId == ff.folderId }
        // Clear any other-extension file for this folder (e.g. replacing a docx).
        listOf("xlsx", "docx", "pptx").forEach { File(File(dir, "folderformats"), "${ff.folderId}.$it").delete() }
        folderFormats.add(ff)
        // The new record is added first, so folderFormatFile picks up its kind. Writing before the
        // add would use the old record's extension, or "xlsx" when there is none.
        folderFormatFile(ff.folderId).writeBytes(bytes)
        save()
    }

    /** Remove a folder's bound template (back to the default style). */
    fun removeFolderFormat(folderId: String) = locked {
        // Same order as deleteReportFolder: delete the file while the record still gives its
        // extension, then drop the record.
        folderFormatFile(folderId).delete()
        folderFormats.removeAll { it.folderId == folderId }
        save()
    }

    // ---- Per-section default layout formats --------------------------
    // A template for THIS log section's export, separate from the folder
    // format above. Stored at sectionformats/<projectId>_<formatId>.<ext>.

    fun sectionFormat(projectId: String, formatId: String): SectionFormat? =
        sectionFormats.firstOrNull { it.projectId == projectId && it.formatId == formatId }

    fun sectionFormatFile(sf: SectionFormat): File {
        val d = File(dir, "sectionformats").apply { mkdirs() }
        return File(d, "${sf.projectId}_${sf.formatId}.${sf.kind}")
    }

    fun setSectionFormat(sf: SectionFormat, bytes: ByteArray) = locked {
        sectionFormats.removeAll { it.projectId == sf.projectId && it.formatId == sf.formatId }
        // Same as setFolderFormat: clear every extension for this (project, format) pair, since
        // the kind may change.
        listOf("xlsx", "docx", "pptx").forEach {
            File(File(dir, "sectionformats"), "${sf.projectId}_${sf.formatId}.$it").delete()
        }
        sectionFormats.add(sf)
        sectionFormatFile(sf).writeBytes(bytes)
        save()
    }

    fun removeSectionFormat(projectId: String, formatId: String) = locked {
        // The file is deleted only when a record gives its extension.
        sectionFormat(projectId, formatId)?.let { sectionFormatFile(it).delete() }
        sectionFormats.removeAll { it.projectId == projectId && it.formatId == formatId }
        save()
    }

    /** Remove a report (file + record); a tombstone is queued for the cloud copy. */
    fun deleteReport(id: String) = locked {
        val r = reports.firstOrNull { it.id == id } ?: return@locked
        // The tombstone carries fileRel. The local delete goes through reportFile, which may
        // resolve to a legacy flat path instead.
        pendingTombstones.add(SyncTomb("reports", id, r.fileRel))
        reportFile(r).delete()
        reports.removeAll { it.id == id }
        save()
    }

    fun deleteObservation(id: String) = locked {
        val o = observations.firstOrNull { it.id == id } ?: return@locked
        // Optional photo paths become "" and blanks are dropped. distinct() keeps a path shared by
        // two fields from being listed twice.
        val pids = listOf(o.photoRel, o.photoOrigRel.orEmpty(), o.closeoutPhotoRel.orEmpty())
            .filter { it.isNotBlank() }.distinct()
        // Several photo paths go into one blobRel, separated by newlines.
        pendingTombstones.add(SyncTomb("observations", id, pids.joinToString("\n"))) // all photos
        for (pid in pids) runCatching { photoFile(pid).delete() }
        observations.removeAll { it.id == id }
        // Removed so a recreated item with this id can fire the close hook again.
        closedKnown.remove(id)
        save()
    }

    // ---- Filing folders (tabs) + move --------------------
    fun createObsFolder(name: String): ObsFolderDef = locked {
        ObsFolderDef(name = name).also { obsFolders.add(it); save() }
    }

    /** Move one item into a folder. Pass "" to move it out. */
    fun moveObservationToFolder(obsId: String, folderId: String) = locked {
        val o = observations.firstOrNull { it.id == obsId } ?: return@locked
        o.folderId = folderId
        save()
    }

    fun renameObsFolder(folderId: String, name: String) = locked {
        val f = obsFolders.firstOrNull { it.id == folderId } ?: return@locked
        f.name = name
        save()
    }

    /** Delete a folder; its items are NOT deleted, they move out (no folder). */
    fun deleteObsFolder(folderId: String) = locked {
        if (obsFolders.none { it.id == folderId }) return@locked   // already gone → no-op
        // Items are moved out before the folder goes, so none is left pointing at a missing
        // folder.
        observations.filter { it.folderId == folderId }.forEach { it.folderId = "" }
        obsFolders.removeAll { it.id == folderId }
        save()
    }

    // ---- Plans (project-agnostic to-do / task list) ----------------

    /** Add a plan, or replace it in place if one with the same id exists. */
    fun upsertPlan(p: PlanItem) = locked {
        val i = plans.indexOfFirst { it.id == p.id }
        if (i >= 0) plans[i] = p else plans.add(p)
        save()
    }

    /** Remove a plan. A tombstone (kind "plans") is queued for the cloud copy. */
    fun deletePlan(id: String) = locked {
        // Queued whether or not a plan with this id exists.
        pendingTombstones.add(SyncTomb("plans", id))
        plans.removeAll { it.id == id }
        save()
    }

    // ---- Custom meeting slogans / cards (tap-to-record) --------

    /** Every user-created slogan/card as an (id, text) pair, in creation order. */
    fun customSloganPairs(): List<Pair<String, String>> = customSlogans.map { it.id to it.text }

    /** Save a new custom slogan/card under a "custom:" id. Returns null for
     *  blank text (nothing saved). */
    fun addCustomSlogan(text: String): CustomSlogan? = locked {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return@locked null
        // The "custom:" prefix plus a random UUID keeps these ids apart from other slogan ids.
        val s = CustomSlogan(id = "custom:${UUID.randomUUID()}", text = trimmed)
        customSlogans.add(s)
        save()
        s
    }

    /** Delete a custom slogan/card. Returns true if one was removed. */
    fun deleteCustomSlogan(id: String): Boolean = locked {
        val removed = customSlogans.removeAll { it.id == id }
        // Nothing removed means no save.
        if (removed) save()
        removed
    }

    // ---- Meetings ---

    /** Add a meeting, or replace it in place if one with the same id exists. */
    fun upsertMeeting(m: Meeting) = locked {
        val i = meetings.indexOfFirst { it.id == m.id }
        // Replaced in place, so the meeting keeps its position in the list.
        if (i >= 0) meetings[i] = m else meetings.add(m)
        save()
    }

    /** The meetings/ folder, created on demand — same pattern as
     *  folderformats/ and sectionformats/. */
    fun meetingsDir(): File = File(dir, "meetings").apply { mkdirs() }

    /** The generated-sources/ folder, created on demand. */
    fun generatedSourcesDir(): File = File(dir, "generated-sources").apply { mkdirs() }

    /** The audio file this meeting was recorded to. */
    fun meetingAudioFile(m: Meeting): File = File(dir, m.audioRel)

    /** Remove a meeting + its audio file (if any). A tombstone (kind
     *  "meetings") is queued for the cloud copy. */
    fun deleteMeeting(id: String) = locked {
        val m = meetings.firstOrNull { it.id == id } ?: return@locked
        pendingTombstones.add(SyncTomb("meetings", id, m.audioRel))
        // A blank audioRel would resolve to the store directory itself, so the delete is skipped
        // then. The tombstone still carries the value.
        if (m.audioRel.isNotBlank()) File(dir, m.audioRel).delete()
        meetings.removeAll { it.id == id }
        save()
    }
}
