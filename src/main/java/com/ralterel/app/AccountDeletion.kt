package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * In-app account deletion that erases the signed-in user's data. Steps, in order:
 *
 *  1. re-authenticate (email/password users re-enter their password),
 *  2. delete every Firestore document under `users/{uid}` (all account + sync collections, then the
 *     profile document; the profile delete is best-effort),
 *  3. delete the uploaded files under Storage `users/{uid}/...` (best-effort),
 *  4. delete the Firebase Auth account itself,
 *  5. wipe this device's local data and route to the sign-in screen.
 *
 * Runs off the main thread; [done] is delivered back on it with null on success or a message.
 */
object AccountDeletion {

    /**
     * A single daemon thread runs requests one at a time and never keeps the process alive.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "safety-delete-account").apply { isDaemon = true }
    }

    /**
     * Every await shares this timeout. A TimeoutException lands in the catch below and is reported
     * to done.
     */
    private const val AWAIT_SECONDS = 30L

    private val ACCOUNT_COLLECTIONS =
        listOf("access", "status", "activity", "profile", "usage", "devices")

    /** The account being deleted, if signed in. */
    fun currentUser(): FirebaseUser? = try {
        FirebaseAuth.getInstance().currentUser
    } catch (e: Exception) {
        null
    }

    /** True when the signed-in user has a password provider and must re-enter their password to confirm. */
    fun needsPassword(user: FirebaseUser?): Boolean =
        user?.providerData?.any { it.providerId == EmailAuthProvider.PROVIDER_ID } == true

    /**
     * Re-authenticate + erase everything. When [password] is non-null it is used to re-authenticate
     * the email/password account first. [done] is called on the main thread with null when the
     * account was erased, or the failure message.
     */
    fun deleteEverything(activity: Activity, password: String?, done: (String?) -> Unit) {
        val appCtx = activity.applicationContext
        exec.execute {
            val error: String? = try {
                val auth = FirebaseAuth.getInstance()
                val user = auth.currentUser ?: throw IllegalStateException("Not signed in.")
                val uid = user.uid
                val email = user.email.orEmpty()

                // 1. Re-authenticate so the delete isn't blocked by a stale session.
                if (password != null) {
                    val cred = EmailAuthProvider.getCredential(email, password)
                    Tasks.await(user.reauthenticate(cred), AWAIT_SECONDS, TimeUnit.SECONDS)
                }

                // 2. Delete every Firestore doc + the profile root under users/{uid}.
                val db = FirebaseFirestore.getInstance()
                val userDoc = db.collection("users").document(uid)
                // Subcollections must be emptied one by one, because deleting the parent document
                // does not remove them.
                for (col in ACCOUNT_COLLECTIONS + SyncCodec.KINDS) {
                    val colRef = userDoc.collection(col)
                    while (true) {
                        // Pages of 400 stay under Firestore's 500-writes-per-batch limit. The loop
                        // stops on an empty or short page, so 900 docs take pages of 400, 400 and
                        // 100.
                        val snap = Tasks.await(colRef.limit(400).get(), AWAIT_SECONDS, TimeUnit.SECONDS)
                        if (snap.isEmpty) break
                        val batch = db.batch()
                        for (d in snap.documents) batch.delete(d.reference)
                        Tasks.await(batch.commit(), AWAIT_SECONDS, TimeUnit.SECONDS)
                        if (snap.size() < 400) break
                    }
                }
                // A failed profile-document delete is ignored so the Auth account is still
                // removed.
                runCatching { Tasks.await(userDoc.delete(), AWAIT_SECONDS, TimeUnit.SECONDS) }

                // 3. Delete files under Storage users/{uid}/... (best-effort).
                runCatching {
                    val root = FirebaseStorage.getInstance().reference.child("users/$uid")
                    deleteTree(root)
                }

                // 4. Delete the Firebase Auth account last (the user must still be signed in above).
                Tasks.await(user.delete(), AWAIT_SECONDS, TimeUnit.SECONDS)

                // 5. Wipe this device + sign out, then route to the sign-in screen.
                activity.runOnUiThread {
                    // The local wipe runs before the sign-in screen starts, so that screen never
                    // sees the old store or session.
                    wipeLocal(appCtx)
                    activity.startActivity(Intent(activity, SignInActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    activity.finish()
                }
                null
            } catch (e: Exception) {
                // Exceptions without a message still give done a non-null text, so null always
                // means success.
                e.message ?: "Deletion failed."
            }
            // This is posted after the navigation block, so on success done(null) runs once the
            // wipe and navigation have already been queued.
            activity.runOnUiThread { done(error) }
        }
    }

    /** Recursively delete a Storage folder's files (list → delete each → descend into sub-folders). */
    private fun deleteTree(ref: StorageReference) {
        // A failed listing throws into the caller's runCatching. Each file or sub-folder that
        // fails is skipped and the rest continue.
        val listing = Tasks.await(ref.listAll(), AWAIT_SECONDS, TimeUnit.SECONDS)
        for (item in listing.items) runCatching { Tasks.await(item.delete(), AWAIT_SECONDS, TimeUnit.SECONDS) }
        for (prefix in listing.prefixes) runCatching { deleteTree(prefix) }
    }

    /** Remove all local data and sign out — used after a successful account deletion. */
    private fun wipeLocal(ctx: Context) {
        // Each step runs on its own, so a failed file delete does not stop the prefs from being
        // cleared.
        runCatching { App.store(ctx).dir.deleteRecursively() }
        runCatching { App.prefs(ctx).edit().clear().apply() }
        App.resetStore()
        SyncService.onSignedOut()
        // Both gate flags are reset so the next sign-in is checked from scratch.
        AccountSession.gatePassed = false
        AccountSession.knownBlocked = false
    }
}
