package com.ralterel.app

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock

/**
 * The sync orchestrator: merges this device's data with the signed-in account's
 * cloud copy (Firestore documents + Storage files under "users/{uid}/").
 *
 * A sync failure is swallowed and recorded as the pass's last error; it never
 * breaks the app. It only runs for signed-in users, never in demo mode.
 * Conflicts are resolved per entity by [SyncCodec.decide].
 */
object SyncService {

    private const val AWAIT_SECONDS = 45L

    /** Size limits for binary transfers. Larger files are not uploaded or
     *  restored; their records still sync. */
    private const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
    /**
     * Smaller than the upload cap. A file between 25 MB and 50 MB is backed up but fails the size
     * check in step 7, so it is not restored.
     */
    private const val MAX_DOWNLOAD_BYTES = 25L * 1024 * 1024

    /** Single-threaded: a second trigger while a run is in flight only sets the
     *  rerun flag (see [schedule]), so there is at most one pass chasing one. */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "safety-sync").apply { isDaemon = true }
    }
    private val running = AtomicBoolean(false)
    private val rerun = AtomicBoolean(false)

    @Volatile private var hooksInstalled = false
    @Volatile private var lastKickAt = 0L
    /**
     * null means not yet probed. ABSENT and AVAILABLE stick for the life of the process.
     */
    @Volatile private var storageReach: SyncCodec.StorageReach? = null

    /** Wire the engine to data saves and auth state, once per process. Guarded so
     *  repeated calls can never double-wire. */
    fun installHooks(appCtx: Context) {
        if (hooksInstalled) return
        hooksInstalled = true
        SyncHooks.onSaved = { kick(appCtx) }
        // The listener also fires once immediately on registration, so it kicks
        // any pending work at launch.
        try {
            // If FirebaseAuth cannot be reached, the save hook above still stays wired.
            FirebaseAuth.getInstance().addAuthStateListener { auth ->
                if (auth.currentUser != null) kick(appCtx) else onSignedOut()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Any failure to reach FirebaseAuth reads as signed out, so schedule and runSync do nothing.
     */
    private fun currentUid(): String? = try {
        FirebaseAuth.getInstance().currentUser?.uid
    } catch (e: Exception) {
        null
    }

    // ---------------- triggers ----------------

    /** Debounced sync trigger (data saved, auth change). A no-op when nothing is
     *  signed in or demo mode is on — cheap and always safe to call. */
    fun kick(ctx: Context) {
        val now = System.currentTimeMillis()
        // Kicks less than 1500 ms after the last accepted one are dropped, not deferred. For
        // example, a kick at t=0 schedules a run and a kick at t=1000 does nothing.
        if (now - lastKickAt < 1500L) return
        lastKickAt = now
        schedule(ctx)
    }

    /** The "Sync now" button: runs immediately, bypassing the debounce. */
    fun syncNow(ctx: Context) {
        // Updating lastKickAt also makes automatic kicks in the next 1.5 s no-ops.
        lastKickAt = System.currentTimeMillis()
        schedule(ctx)
    }

    /** Sign-out invalidates any pending rerun chase, so it can't restart a run
     *  against the wrong account. */
    fun onSignedOut() {
        // Only the pending chase is cancelled. A pass already in flight runs to completion.
        rerun.set(false)
    }

    private fun schedule(ctx: Context) {
        // Demo mode syncs nothing.
        if (DemoMode.isOn(ctx)) return
        if (currentUid() == null) return
        // Only the trigger that flips running from false to true submits work. Every later trigger
        // just raises rerun, so the executor holds at most one task.
        if (!running.compareAndSet(false, true)) {
            rerun.set(true)
            return
        }
        // The pass keeps the application context, not the caller's.
        val app = ctx.applicationContext
        exec.execute {
            try {
                do {
                    // Cleared before the pass, not after. A trigger that arrives during runSync
                    // sets it again and causes exactly one more pass.
                    rerun.set(false)
                    runSync(app)
                } while (rerun.get())
            } catch (e: Exception) {
                // last-ditch swallow: the engine must never take the app down
            } finally {
                // Released even after an exception, so the next trigger can start a fresh pass.
                running.set(false)
            }
        }
    }

    // ---------------- status ----------------

    fun isRunning(): Boolean = running.get()

    /** One status line for the UI. Best-effort and lock-free — display only. */
    fun statusText(ctx: Context): String {
        if (DemoMode.isOn(ctx) || currentUid() == null) return ctx.getString(R.string.sync_status_signed_out)
        if (running.get()) return ctx.getString(R.string.sync_status_syncing)
        val meta = SyncMeta(metaFile(App.store(ctx))).load()
        return when {
            meta.lastError != null -> ctx.getString(R.string.sync_status_error)
            // Shown only when there is no error. An error always takes precedence over the
            // records-only state.
            meta.lastSyncAt > 0 && !meta.lastRunFilesIncluded ->
                ctx.getString(R.string.sync_status_records_only)
            meta.lastSyncAt > 0 -> ctx.getString(R.string.sync_status_at, Dates.stampOf(meta.lastSyncAt))
            else -> ctx.getString(R.string.sync_status_never)
        }
    }

    // ---------------- one sync pass ----------------

    private fun metaFile(store: Store) = File(store.dir, "sync_meta.json")

    /** True when Storage is usable for this account. The answer is cached once
     *  known: an ABSENT answer disables file work for the rest of the process. */
    private fun storageAvailable(storage: FirebaseStorage, uid: String): Boolean {
        when (storageReach) {
            SyncCodec.StorageReach.AVAILABLE -> return true
            SyncCodec.StorageReach.ABSENT -> return false
            else -> {}
        }
        // Starts true: any failure other than an ABSENT answer still lets this pass try file work.
        var reachable = true
        try {
            Tasks.await(storage.reference.child("users/$uid").listAll(), AWAIT_SECONDS, TimeUnit.SECONDS)
            storageReach = SyncCodec.StorageReach.AVAILABLE
        } catch (e: Exception) {
            val se = findStorageException(e)
            // Only an ABSENT answer turns Storage off; any other failure (offline,
            // blip) lets this pass attempt as usual and the next pass probe again.
            val reach = se?.let { SyncCodec.storageReach(it.errorCode, it.httpResultCode) }
                ?: SyncCodec.StorageReach.UNKNOWN
            if (reach == SyncCodec.StorageReach.ABSENT) {
                storageReach = SyncCodec.StorageReach.ABSENT
                reachable = false
            }
        }
        return reachable
    }

    private fun findStorageException(e: Throwable): StorageException? {
        var c: Throwable? = e
        // Tasks.await wraps task failures (typically in ExecutionException), so the
        // StorageException has to be found in the cause chain.
        while (c != null && c !is StorageException) c = c.cause
        return c as? StorageException
    }

    /**
     * A missing or non-numeric updatedAt reads as 0, older than any real stamp.
     */
    private fun updatedAtOf(data: Map<String, Any?>?): Long =
        (data?.get("updatedAt") as? Number)?.toLong() ?: 0L

    private fun runSync(ctx: Context) {
        // A null uid here means the user signed out after this pass was queued.
        val uid = currentUid() ?: return            // signed out mid-queue: do nothing
        val store = App.store(ctx)
        val meta = SyncMeta(metaFile(store)).load()
        var firstError: String? = null
        // Only the first failure of a pass is kept. Later errors in the same pass are dropped.
        fun noteError(e: Exception) {
            if (firstError == null) firstError = e.message ?: e.javaClass.simpleName
        }

        // 1) Seal local changes into the ledger first, stamped with this pass's
        //    clock, and turn pending deletes into tombstones.
        val now = System.currentTimeMillis()
        store.ioLock.withLock {
            SyncStamper.drainTombstones(store, meta, now)
            SyncStamper.stampAll(store, meta, now)
        }

        // 2) Apply cloud changes (all kinds) before anything is pushed or garbage
        //    collected, so a newer remote edit can never be buried by a local save.
        val db = FirebaseFirestore.getInstance()
        val userDoc = db.collection("users").document(uid)
        var anyApplied = false
        for (kind in SyncCodec.KINDS) {
            val snap = try {
                Tasks.await(userDoc.collection(kind).get(), AWAIT_SECONDS, TimeUnit.SECONDS)
            } catch (e: Exception) {
                noteError(e)
                continue
            }
            // The newest cloud timestamp of this kind anchors clock-skew clamping.
            val passMax = snap.documents.maxOfOrNull { updatedAtOf(it.data) } ?: 0L
            for (doc in snap.documents) {
                val raw = doc.data ?: continue
                store.ioLock.withLock {
                    SyncStamper.restamp(store, meta, kind, doc.id, System.currentTimeMillis())
                    val cloudAt = updatedAtOf(raw)
                    val deleted = raw["deleted"] == true
                    val local = meta.stamp(kind, doc.id)
                    // Clamp a local stamp against the newest cloud timestamp.
                    val clamped = local?.let { SyncCodec.clampedStamp(it, passMax) }
                    if (local != null && clamped != null && clamped.updatedAt != local.updatedAt) {
                        local.updatedAt = clamped.updatedAt
                    }
                    when (SyncCodec.decide(clamped, cloudAt, deleted)) {
                        SyncCodec.Decision.APPLY_CLOUD -> {
                            if (deleted) applyCloudDelete(ctx, store, meta, kind, doc.id, cloudAt)
                            else {
                                val model = SyncCodec.fromCloud(raw)
                                applyCloudEntity(store, meta, kind, doc.id, model, cloudAt)
                                // Queue the referenced files that are missing locally.
                                collectDownloads(store, meta, kind, doc.id)
                            }
                            anyApplied = true
                        }
                        SyncCodec.Decision.PUSH_LOCAL -> {
                            // Newer on this device: let the push loop overwrite the doc.
                            meta.stamp(kind, doc.id)?.dirty = true
                        }
                        SyncCodec.Decision.IN_SYNC -> {}
                    }
                }
            }
        }
        // One save after every kind is applied, not one per document.
        if (anyApplied) store.save()

        // 3) Auto-carry: roll unresolved observations forward to today, for every
        //    project. It writes edits, so their timestamps must be sealed in the
        //    ledger.
        var carried = false
        for (project in store.projects) {
            if (store.applyAutoCarry(project.id, Dates.today(), App.manhoursAutoOn(ctx)) > 0) carried = true
        }
        if (carried) {
            // Restamping after auto-carry marks the carried edits dirty, so step 4 pushes them in
            // this pass.
            store.ioLock.withLock { SyncStamper.stampAll(store, meta, System.currentTimeMillis()) }
        }

        // 4) Push dirty entities + tombstones.
        val models = HashMap<String, Map<String, Any?>>()
        // Models are snapshotted under the lock. Keys split at the first ':', so an id may itself
        // contain ':' but a kind may not.
        store.ioLock.withLock { SyncCodec.allEntities(store) }.forEach { (k, id, m) -> models[meta.key(k, id)] = m }
        // File work only runs when Storage is available for this account.
        val storage = (try { FirebaseStorage.getInstance() } catch (e: Exception) { null })
            ?.takeIf { storageAvailable(it, uid) }
        // Iterates over a copy of the stamps map.
        for ((key, rec) in meta.stamps.toMap()) {
            if (!rec.dirty) continue
            val kind = key.substringBefore(':')
            val id = key.substring(key.indexOf(':') + 1)
            val ref = userDoc.collection(kind).document(id)
            try {
                if (rec.deleted) {
                    // Tombstone write, then delete the files it carried; a delete
                    // that can't complete now is queued for a later pass.
                    Tasks.await(
                        ref.set(mapOf("updatedAt" to rec.updatedAt, "deleted" to true)),
                        AWAIT_SECONDS, TimeUnit.SECONDS
                    )
                    // The record is clean once the tombstone is written. File deletions that fail
                    // are queued in pendingStorageDeletes instead of keeping the record dirty.
                    rec.dirty = false
                    // fileRel may hold several paths separated by newlines. Blank segments are
                    // ignored.
                    rec.fileRel.takeIf { it.isNotBlank() }?.split('\n')?.filter { it.isNotBlank() }
                        ?.forEach { rel ->
                            val deleted = storage != null && deleteStorageObject(storage, uid, rel, id)
                            if (deleted) meta.uploadedFiles.remove(rel)
                            else meta.pendingStorageDeletes.add("$id\u0001$rel")
                            meta.pendingUploads.remove(rel)
                        }
                } else {
                    // continue leaves rec.dirty set, so this record is looked at again on every
                    // pass.
                    val model = models[key] ?: continue      // vanished without a tombstone
                    val data = SyncCodec.toCloud(model).toMutableMap()
                    // Set after toCloud, so these two fields win over any same-named fields in the
                    // model.
                    data["updatedAt"] = rec.updatedAt
                    data["deleted"] = false
                    Tasks.await(ref.set(data), AWAIT_SECONDS, TimeUnit.SECONDS)
                    rec.dirty = false
                }
            } catch (e: Exception) {
                // A failed write keeps rec.dirty true, so the push is retried on the next pass.
                noteError(e)
            }
        }

        // 5) Storage garbage collection: retry the queued object deletions.
        if (storage != null) for (item in meta.pendingStorageDeletes.toList()) {
            val entityId = item.substringBefore('\u0001')
            val rel = item.substringAfter('\u0001', "")
            // An entry with no path after the separator can never be retried, so it is dropped.
            if (rel.isBlank()) {
                meta.pendingStorageDeletes.remove(item)
                continue
            }
            if (deleteStorageObject(storage, uid, rel, entityId)) {
                meta.pendingStorageDeletes.remove(item)
                meta.uploadedFiles.remove(rel)
            }
        }

        // 6) Binary uploads: pending uploads plus the binaries that are referenced
        //    right now — report files, observation photos (original and closeout),
        //    per-project template bindings, profile assets, meeting audio.
        if (storage != null) {
            // A set keeps one entry per path. Pending uploads come first.
            val uploads = LinkedHashSet<String>()
            uploads.addAll(meta.pendingUploads)
            for (r in store.reports) if (store.reportFile(r).exists()) uploads.add(r.fileRel)
            for (o in store.observations) {
                listOf(o.photoRel, o.photoOrigRel.orEmpty(), o.closeoutPhotoRel.orEmpty())
                    .filter { it.isNotBlank() && store.photoFile(it).exists() }
                    .forEach { uploads.add(it) }
            }
            for (b in store.templates) {
                // Same path shape as in applyCloudDelete and collectDownloads.
                val rel = "templates/${b.projectId}.${b.kind}"
                if (File(store.dir, rel).exists()) uploads.add(rel)
            }
            listOf(store.profile.photoRel, store.profile.logoRel, store.profile.cvFileRel)
                .filter { it.isNotBlank() && File(store.dir, it).exists() }
                .forEach { uploads.add(it) }
            for (m in store.meetings) if (m.audioRel.isNotBlank() && File(store.dir, m.audioRel).exists()) uploads.add(m.audioRel)

            for (rel in uploads) {
                val file = File(store.dir, rel)
                if (!file.exists()) {                // deleted locally before its upload
                    meta.pendingUploads.remove(rel)
                    meta.pendingOversize.remove(rel)
                    continue
                }
                if (file.length() > MAX_UPLOAD_BYTES) {
                    // add() is true only the first time a path is seen as oversized, so the error
                    // is noted once per file. On later passes the file is skipped silently until
                    // it shrinks or disappears.
                    if (meta.pendingOversize.add(rel)) noteError(Exception("A file is too large to back up (over 50 MB): $rel"))
                    continue
                }
                meta.pendingOversize.remove(rel)
                val fp = meta.fingerprint(file)
                // Matching fingerprints mean the cloud already holds these exact bytes.
                if (meta.uploadedFiles[rel] == fp) { // current bytes already in the cloud
                    meta.pendingUploads.remove(rel)
                    continue
                }
                // With no Storage path the file is skipped and any pending entry is kept.
                val path = storagePathForRel(store, uid, rel) ?: continue
                try {
                    Tasks.await(
                        storage.reference.child(path).putFile(Uri.fromFile(file)),
                        AWAIT_SECONDS, TimeUnit.SECONDS
                    )
                    meta.uploadedFiles[rel] = fp
                    meta.pendingUploads.remove(rel)
                } catch (e: Exception) {
                    noteError(e)
                    meta.pendingUploads.add(rel)     // retry next pass
                }
            }

            // 7) Binary downloads: entity that arrived without its file.
            for (rel in meta.pendingDownloads.toList()) {
                val local = File(store.dir, rel)
                // Skip the download only when the local bytes match the fingerprint recorded for
                // them. A local file with no recorded or a different fingerprint is downloaded
                // again and overwritten.
                if (local.exists() && meta.uploadedFiles[rel] != null &&
                    meta.uploadedFiles[rel] == meta.fingerprint(local)) {
                    meta.pendingDownloads.remove(rel)   // already present locally
                    continue
                }
                val path = storagePathForRel(store, uid, rel)
                if (path == null) {                  // no Storage path: nothing to restore
                    meta.pendingDownloads.remove(rel)
                    continue
                }
                try {
                    val ref = storage.reference.child(path)
                    val meta2 = Tasks.await(ref.metadata, AWAIT_SECONDS, TimeUnit.SECONDS)
                    val size = meta2.sizeBytes
                    // Never restore an empty or oversized file.
                    if (size !in 1..MAX_DOWNLOAD_BYTES) {
                        noteError(Exception("A cloud file is empty or too large to restore: $rel"))
                        continue
                    }
                    local.parentFile?.mkdirs()
                    // Download into a ".part" sibling so an interrupted transfer never replaces
                    // the real file. Only a copy whose length matches the cloud metadata is
                    // renamed into place.
                    val tmp = File(local.parentFile, local.name + ".part")
                    Tasks.await(ref.getFile(tmp), AWAIT_SECONDS, TimeUnit.SECONDS)
                    // A length different from the metadata size counts as incomplete. The temp
                    // file is removed and the path stays pending.
                    if (tmp.length() != size) {      // download incomplete: retry next pass
                        tmp.delete()
                        noteError(Exception("A restored file arrived incomplete: $rel"))
                        continue
                    }
                    // Clear the old file first so renameTo can take its name. Until the rename
                    // finishes, the file is absent locally.
                    if (local.exists()) local.delete()
                    if (!tmp.renameTo(local)) {
                        tmp.delete()
                        noteError(Exception("A restored file could not be saved: $rel"))
                        continue
                    }
                    // Record the fingerprint of the restored bytes so step 6 sees them as already
                    // in the cloud and does not upload them back.
                    meta.uploadedFiles[rel] = meta.fingerprint(local)
                    meta.pendingDownloads.remove(rel)
                } catch (e: Exception) {
                    // A profile asset with no Storage object is dropped from the
                    // queue. Other object-not-found cases are not treated as final —
                    // the restore stays pending.
                    val se = findStorageException(e)
                    val isProfile = rel.startsWith("profile/")
                    if (isProfile && se != null && se.errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                        meta.pendingDownloads.remove(rel)
                    } else {
                        noteError(e)
                    }
                }
            }
        }

        // Overwritten on every pass, so a clean pass clears an earlier error. lastSyncAt only
        // advances when the whole pass had no error.
        meta.lastError = firstError
        if (firstError == null) meta.lastSyncAt = System.currentTimeMillis()
        // false ⇒ this pass synced the records but moved no file at all: the
        // status line says so (see statusText).
        meta.lastRunFilesIncluded = storage != null
        meta.save()
        // Runs after every pass, because synced plans may have changed.
        PlanReminder.reschedule(ctx)                 // synced plans may have changed
    }

    /** The Storage path for a binary referenced by [rel]. Reports resolve by their
     *  owning report id; everything else by its path alone. */
    private fun storagePathForRel(store: Store, uid: String, rel: String): String? {
        val reportId = if (rel.startsWith("reports/"))
            // null when no report owns this path.
            store.reports.firstOrNull { it.fileRel == rel }?.id else null
        return SyncCodec.storagePathFor(uid, rel, reportId)
    }

    /** Delete one Storage object. An object-not-found answer counts as done; any
     *  other failure keeps the deletion pending. */
    private fun deleteStorageObject(storage: FirebaseStorage, uid: String, fileRel: String, entityId: String): Boolean {
        val reportId = if (fileRel.startsWith("reports/")) entityId else null
        // A path with no Storage location counts as already deleted.
        val path = SyncCodec.storagePathFor(uid, fileRel, reportId) ?: return true
        return try {
            Tasks.await(storage.reference.child(path).delete(), AWAIT_SECONDS, TimeUnit.SECONDS)
            true
        } catch (e: Exception) {
            val se = findStorageException(e)
            se != null && se.errorCode == StorageException.ERROR_OBJECT_NOT_FOUND
        }
    }

    // ---------------- apply remote ----------------

    private fun applyCloudEntity(
        store: Store,
        meta: SyncMeta,
        kind: String,
        id: String,
        model: Map<String, Any?>,
        cloudUpdatedAt: Long
    ) {
        // runSync calls this while already holding ioLock, so this nested withLock needs a
        // reentrant lock or the sync thread would block on itself.
        store.ioLock.withLock {
            when (kind) {
                "projects" -> {
                    val p = Project.fromMap(model)
                    store.projects.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.projects[i] = p else store.projects.add(p) }
                }
                "meetings" -> {
                    val m = Meeting.fromMap(model)
                    store.meetings.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.meetings[i] = m else store.meetings.add(m) }
                }
                "ltiEvents" -> {
                    val e = LtiEvent.fromMap(model)
                    store.ltiEvents.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.ltiEvents[i] = e else store.ltiEvents.add(e) }
                }
                "observations" -> {
                    val o = Observation.fromMap(model)
                    store.observations.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.observations[i] = o else store.observations.add(o) }
                }
                "profile" -> store.profile = store.profile.mergedWithSync(UserProfile.fromMap(@Suppress("UNCHECKED_CAST") (model as Map<String, Any>)))
                "plans" -> {
                    val p = PlanItem.fromMap(model)
                    store.plans.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.plans[i] = p else store.plans.add(p) }
                }
                "manpower" -> {
                    val mp = ManpowerEntry.fromMap(model)
                    store.manpower.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.manpower[i] = mp else store.manpower.add(mp) }
                }
                "reports" -> {
                    val r = GeneratedReport.fromMap(model)
                    store.reports.indexOfFirst { it.id == id }.let { i -> if (i >= 0) store.reports[i] = r else store.reports.add(r) }
                    store.reconcileReportFolders()
                }
                "templates" -> {
                    val t = TemplateBinding.fromMap(model)
                    // Template bindings are keyed by projectId, which is their document id.
                    store.templates.indexOfFirst { it.projectId == id }.let { i -> if (i >= 0) store.templates[i] = t else store.templates.add(t) }
                }
            }
            // Runs for every kind, including one not listed above.
            SyncStamper.markApplied(meta, kind, id, cloudUpdatedAt, model)
        }
    }

    private fun applyCloudDelete(ctx: Context, store: Store, meta: SyncMeta, kind: String, id: String, cloudUpdatedAt: Long) {
        store.ioLock.withLock {
            // Stays empty for kinds that carry no file.
            var droppedFile = ""
            when (kind) {
                "projects" -> store.projects.removeAll { it.id == id }
                "meetings" -> {
                    val m = store.meetings.find { it.id == id }
                    if (m != null && m.audioRel.isNotBlank()) {
                        droppedFile = m.audioRel
                        File(store.dir, m.audioRel).delete()
                    }
                    store.meetings.removeAll { it.id == id }
                }
                "ltiEvents" -> store.ltiEvents.removeAll { it.id == id }
                "observations" -> {
                    val o = store.observations.find { it.id == id }
                    if (o != null) {
                        listOf(o.photoRel, o.photoOrigRel.orEmpty(), o.closeoutPhotoRel.orEmpty())
                            .filter { it.isNotBlank() }
                            .forEach { runCatching { store.photoFile(it).delete() } }
                        // Drop the mirrored copies as well.
                        PhotoMirror.remove(ctx, o, false)
                        PhotoMirror.remove(ctx, o, true)
                    }
                    store.observations.removeAll { it.id == id }
                }
                "plans" -> store.plans.removeAll { it.id == id }
                "manpower" -> store.manpower.removeAll { it.id == id }
                "reports" -> {
                    val r = store.reports.find { it.id == id }
                    if (r != null) {
                        droppedFile = r.fileRel
                        store.reportFile(r).delete()
                    }
                    store.reports.removeAll { it.id == id }
                    store.reconcileReportFolders()
                }
                "templates" -> {
                    val b = store.bindingFor(id)
                    if (b != null) {
                        droppedFile = "templates/$id.${b.kind}"
                        store.templateFile(id, b.kind).delete()
                    }
                    store.templates.removeAll { it.projectId == id }
                }
                // kinds come from SyncCodec.KINDS; "profile" is never deleted
            }
            // The dropped file's path is recorded together with the tombstone.
            SyncStamper.markDeletedApplied(meta, kind, id, cloudUpdatedAt, droppedFile)
        }
    }

    /** Queue the binaries an applied entity references but that are not on disk:
     *  observation photos, meeting audio, report files, template bindings,
     *  profile assets. */
    private fun collectDownloads(store: Store, meta: SyncMeta, kind: String, id: String) {
        fun need(rel: String) {
            if (rel.isNotBlank() && !File(store.dir, rel).exists()) meta.pendingDownloads.add(rel)
        }
        when (kind) {
            "observations" -> store.observations.find { it.id == id }?.let { o ->
                listOf(o.photoRel, o.photoOrigRel.orEmpty(), o.closeoutPhotoRel.orEmpty())
                    .filter { it.isNotBlank() }
                    .forEach { rel -> if (!store.photoFile(rel).exists()) meta.pendingDownloads.add(rel) }
            }
            "meetings" -> store.meetings.find { it.id == id }?.let { need(it.audioRel) }
            "reports" -> store.reports.find { it.id == id }?.let { r ->
                if (!store.reportFile(r).exists()) meta.pendingDownloads.add(r.fileRel)
            }
            "templates" -> store.bindingFor(id)?.let { need("templates/$id.${it.kind}") }
            "profile" -> listOf(store.profile.photoRel, store.profile.logoRel, store.profile.cvFileRel)
                .forEach { rel -> need(rel) }
        }
    }
}
