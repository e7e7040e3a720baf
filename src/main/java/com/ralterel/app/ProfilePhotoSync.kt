package com.ralterel.app

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Mirrors the user's profile photo through Firebase Storage so it survives
 * reinstalling the app and signing in on a new device. The photo lives at
 * users/{uid}/profile/photo.jpg.
 *
 * Best-effort + offline-tolerant: no account / no network just means the local
 * file is used and a later sync catches up. Never uses the main thread; never
 * throws into the UI.
 */
object ProfilePhotoSync {

    /**
     * These flags live apart from the profile, so clearing app data resets sync state.
     */
    private const val PREFS = "so_profile_photo"
    private const val KEY_STAMP = "sync_at"   // server updatedTimeMillis last reconciled with the local file
    private const val KEY_REMOVED = "removed" // a tombstone to delete the remote photo (retried until it lands)
    private const val KEY_DIRTY = "dirty"     // a local file replaced the synced one; re-upload even with a recorded stamp
    private const val KEY_CHECK = "check_at"  // when we last had a network check for the remote object

    /**
     * 5 MiB = 5,242,880 bytes. A larger remote object makes getBytes fail, and syncFromCloud
     * swallows that failure.
     */
    private const val MAX_BYTES = 5L * 1024 * 1024
    private const val AWAIT_SECONDS = 30L
    /**
     * 15 minutes = 900,000 ms between remote checks while a local photo exists.
     */
    private const val THROTTLE_MS = 15 * 60_000L

    /**
     * Bumped on each local pick or removal. A pull snapshots it before its network calls and drops
     * its result if it has changed.
     */
    @Volatile
    private var gen = 0

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun uid(): String? = try {
        FirebaseAuth.getInstance().currentUser?.uid
    } catch (_: Exception) {
        null
    }

    /** Per-user photo path from SyncCodec.storagePathFor, falling back to the literal
     *  users/{uid} path when it yields null. */
    private fun path(uid: String): String =
        SyncCodec.storagePathFor(uid, "profile/photo.jpg") ?: "users/$uid/profile/photo.jpg"

    // ── Entry points ─────────────────────────────────────────────────────────────────────────

    /** A photo was just picked & cropped to [file]. Mark it dirty and upload. Any in-flight
     *  pull is invalidated by the generation bump so it can't stomp this newer local file. */
    fun onPicked(ctx: Context, file: File) {
        if (DemoMode.isOn(ctx)) return   // demo profile photo is local-only; never uploaded
        // Bump before starting the thread so any pull already in flight sees the mismatch.
        gen++
        prefs(ctx).edit().putBoolean(KEY_DIRTY, true).apply()
        // Off the main thread because Tasks.await blocks and is not allowed on the main thread.
        Thread { uploadNow(ctx, file) }.start()
    }

    /** The photo was removed locally. Delete the remote copy. */
    fun onRemoved(ctx: Context) {
        if (DemoMode.isOn(ctx)) return   // demo photo had nothing remote; nothing to delete
        gen++
        Thread { deleteRemote(ctx) }.start()
    }

    /** Background sync from the profile screen. Cheap near-no-op when a photo is already
     *  local and was checked recently. [onChanged] runs (off the main thread) only when the
     *  local photo was replaced, so UI can refresh. */
    fun syncFromCloud(ctx: Context, onChanged: () -> Unit) {
        if (DemoMode.isOn(ctx)) return   // keep the synthetic demo photo local; never overwrite from cloud
        Thread {
            try {
                runCheck(ctx, onChanged)
            } catch (_: Exception) {
                // offline / signed out / not configured — retry on the next screen load
            }
        }.start()
    }

    // ── Internals ────────────────────────────────────────────────────────────────────────────

    private fun deleteRemote(ctx: Context) {
        // With no signed-in user, no tombstone is written, so nothing is retried later.
        val u = uid() ?: return
        val p = prefs(ctx)
        // Remember the intent first, so it is retried if this fails (offline / transient). The
        // tombstone is cleared only on a confirmed outcome — success or object-not-found.
        p.edit().putBoolean(KEY_REMOVED, true).apply()
        try {
            Tasks.await(
                FirebaseStorage.getInstance().reference.child(path(u)).delete(),
                AWAIT_SECONDS, TimeUnit.SECONDS,
            )
            p.edit().remove(KEY_REMOVED).apply()
        } catch (e: Exception) {
            // Not-found counts as done; any other failure keeps the tombstone for the next
            // runCheck.
            if (isNotFound(e)) p.edit().remove(KEY_REMOVED).apply()
        }
        // Cleared whatever the outcome, so no stale stamp can later read as "deleted on another
        // device".
        p.edit().remove(KEY_STAMP).remove(KEY_DIRTY).apply()
    }

    private fun runCheck(ctx: Context, onChanged: () -> Unit) {
        val u = uid() ?: return
        val p = prefs(ctx)
        // If a delete was requested and not yet confirmed, finish it first.
        if (p.getBoolean(KEY_REMOVED, false)) {
            // The pull itself waits for a later call once the tombstone is gone.
            deleteRemote(ctx)
            return
        }

        // Captured before any network wait, for the race checks below.
        val myGen = gen
        val s = App.store(ctx)
        val localFile = File(s.profileDir(), "photo.jpg")
        // Needs both the profile reference and the file; either missing counts as no local photo.
        val hasLocal = s.profile.photoRel.isNotBlank() && localFile.exists()
        val localMod = if (hasLocal) localFile.lastModified() else 0L
        val now = System.currentTimeMillis()

        // Throttle the network check when a local photo already exists.
        val syncAt = p.getLong(KEY_STAMP, 0L)
        // Without a local photo the check runs on every call. KEY_CHECK is written before the
        // network, so failed checks also count toward the throttle.
        if (hasLocal && (now - p.getLong(KEY_CHECK, 0L)) < THROTTLE_MS) return
        p.edit().putLong(KEY_CHECK, now).apply()

        val dirty = p.getBoolean(KEY_DIRTY, false)
        // getInstance can throw when Firebase is not configured; then no sync happens.
        val storage = try {
            FirebaseStorage.getInstance()
        } catch (_: Exception) {
            return
        }
        val ref = storage.reference.child(path(u))

        val meta = try {
            Tasks.await(ref.metadata, AWAIT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Only a confirmed not-found may lead to deleting or uploading.
            if (!isNotFound(e)) return // transient/network/auth error — leave local untouched
            // Nothing in the cloud.
            if (hasLocal && dirty) {
                uploadNow(ctx, localFile) // first-time adopt / local newer
                return
            }
            if (hasLocal && syncAt > 0L) {
                if (myGen != gen) return // a newer local pick/removal raced this pull
                // A previously-synced copy existed and is now gone -> it was deleted on another device.
                runCatching { localFile.delete() }
                val profile = s.profile
                profile.photoRel = ""
                s.saveProfile(profile)
                p.edit().remove(KEY_STAMP).remove(KEY_DIRTY).apply()
                onChanged()
                return
            }
            // Cloud is blank but there is a photo that has never been uploaded (or was picked offline).
            //   - unsynced local -> adopt it up;   - fresh reinstall (no local) -> nothing to do.
            if (hasLocal) uploadNow(ctx, localFile)
            return
        }
        if (myGen != gen) return // a newer local pick/removal raced this pull

        val remoteUpdated = meta.updatedTimeMillis
        if (!hasLocal) {
            // Fresh install / new device: download what's in the cloud.
            val bytes = Tasks.await(ref.getBytes(MAX_BYTES), AWAIT_SECONDS, TimeUnit.SECONDS)
            // localMod is 0 with no local photo, so any file that appeared during the download
            // stops the overwrite.
            if (myGen != gen || (localFile.exists() && localFile.lastModified() != localMod)) return
            writeLocal(ctx, bytes)
            // The stamp is server time, so the comparison below never mixes in the device clock.
            p.edit().putLong(KEY_STAMP, remoteUpdated).remove(KEY_DIRTY).apply()
            onChanged()
        } else if (dirty) {
            uploadNow(ctx, localFile) // unsynced local change wins
        } else if (remoteUpdated > syncAt) {
            // Cloud copy is newer than (or unrecorded relative to) the local one: adopt it.
            val bytes = Tasks.await(ref.getBytes(MAX_BYTES), AWAIT_SECONDS, TimeUnit.SECONDS)
            // A changed lastModified means the local file was replaced during the download; keep
            // it.
            if (myGen != gen || localFile.lastModified() != localMod) return
            writeLocal(ctx, bytes)
            p.edit().putLong(KEY_STAMP, remoteUpdated).remove(KEY_DIRTY).apply()
            onChanged()
        }
        // else: local already matches the cloud -> nothing to do.
    }

    /** Upload the current local photo and record the resulting cloud timestamp. */
    private fun uploadNow(ctx: Context, file: File) {
        try {
            val u = uid() ?: return
            val ref = FirebaseStorage.getInstance().reference.child(path(u))
            Tasks.await(ref.putFile(Uri.fromFile(file)), AWAIT_SECONDS, TimeUnit.SECONDS)
            val meta = Tasks.await(ref.metadata, AWAIT_SECONDS, TimeUnit.SECONDS)
            // Stamp and dirty flag change only after both the upload and the metadata read
            // succeed.
            prefs(ctx).edit().putLong(KEY_STAMP, meta.updatedTimeMillis).remove(KEY_DIRTY).apply()
        } catch (_: Exception) {
            // Offline / signed out / permission — KEY_DIRTY stays, so the NEXT open uploads it.
        }
    }

    /** Write [bytes] over the on-device photo file and point the profile at it. */
    private fun writeLocal(ctx: Context, bytes: ByteArray) {
        val s = App.store(ctx)
        val dest = File(s.profileDir(), "photo.jpg")
        dest.parentFile?.mkdirs()
        // Overwrites any existing file in place.
        dest.writeBytes(bytes)
        val profile = s.profile
        profile.photoRel = "profile/photo.jpg"
        s.saveProfile(profile)
    }

    private fun isNotFound(e: Exception): Boolean {
        var t: Throwable? = e
        while (t != null) {
            // Tasks.await wraps failures in ExecutionException, so walk the cause chain. The first
            // StorageException decides.
            if (t is StorageException) return t.errorCode == StorageException.ERROR_OBJECT_NOT_FOUND
            t = t.cause
        }
        return false
    }
}
