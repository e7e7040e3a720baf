package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * App-side wiring for the account system ([AccountGate] does the decisions,
 * [AccountService] does only the I/O). It (a) loads this user's access record +
 * profile for the gate, (b) installs the derived activity log via [SyncHooks],
 * and (c) reads the monthly AI usage.
 *
 * Reads `users/{uid}/access/state`, `users/{uid}/profile/profile` and
 * `users/{uid}/usage/{YYYY-MM}`; appends to `users/{uid}/activity`.
 */
object AccountService {

    /**
     * Tag for the access and profile read-failure warnings.
     */
    private const val TAG = "RalteRel.Account"
    /**
     * Every Firestore await gives up after this many seconds, and the caller gets that method's
     * fallback value.
     */
    private const val AWAIT_SECONDS = 10L

    /** Free cap on generative AI calls per UTC month. */
    const val AI_FREE_QUOTA = 30

    /**
     * One daemon thread runs all the blocking Tasks.await calls in order, off the main thread.
     * Being a daemon, it never keeps the process alive.
     */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "safety-account").apply { isDaemon = true }
    }
    /**
     * Async callbacks are posted here so callers always get them on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun uid(): String? = try {
        FirebaseAuth.getInstance().currentUser?.uid
    } catch (e: Exception) {
        null
    }

    /**
     * True only when the signed-in email passes [AuthGate.isAdmin].
     */
    fun isCurrentAdmin() = AuthGate.isAdmin(AuthService.currentEmail())

    /**
     * The sign-in provider for the profile display ([AccountGate.Provider]),
     * read from the Firebase user's provider list. An account can have several;
     * Google wins, then email, then phone. No user → [AccountGate.Provider.OTHER].
     */
    fun currentProvider(): AccountGate.Provider {
        // If there is no user, or the lookup throws, the provider is OTHER.
        val user = try {
            FirebaseAuth.getInstance().currentUser
        } catch (e: Exception) {
            null
        } ?: return AccountGate.Provider.OTHER
        val ids = user.providerData.map { it.providerId }
        // The order of checks is the priority. An account linked to both Google and a password
        // reports GOOGLE.
        return when {
            ids.contains("google.com") -> AccountGate.Provider.GOOGLE
            ids.contains("password") -> AccountGate.Provider.EMAIL_PASSWORD
            ids.contains("phone") -> AccountGate.Provider.PHONE
            else -> AccountGate.Provider.OTHER
        }
    }

    /**
     * The account's linked phone number, if one exists and is not blank, else null.
     * Synchronous read of the already-loaded Firebase user — no Firestore.
     */
    fun linkedPhone(): String? = try {
        FirebaseAuth.getInstance().currentUser?.phoneNumber?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /**
     * Read `users/{uid}/access/state.verificationStatus` (background thread;
     * `cb` on the main thread). A missing/unreadable record falls back to "PENDING".
     */
    fun fetchVerificationStatus(cb: (status: String) -> Unit) {
        // With no signed-in user, cb runs at once on the caller's thread, not posted to main.
        val uid = uid() ?: run {
            cb("PENDING")
            return
        }
        exec.execute {
            val status = try {
                val snap = Tasks.await(
                    FirebaseFirestore.getInstance()
                        .collection("users").document(uid)
                        .collection("access").document("state")
                        .get(),
                    AWAIT_SECONDS, TimeUnit.SECONDS
                )
                // A document that exists but lacks the field is left to
                // VerificationStatus.fromAccessValue.
                if (snap.exists()) {
                    VerificationStatus.fromAccessValue(snap.data?.get("verificationStatus"))
                } else {
                    "PENDING"
                }
            } catch (e: Exception) {
                "PENDING"
            }
            // A timeout or any other failure has already become "PENDING" by this point, so cb
            // always fires exactly once.
            main.post { cb(status) }
        }
    }

    /**
     * Whether the CURRENT user's email has been verified (re-reads Firebase live).
     */
    fun currentEmailVerified(): Boolean = try {
        FirebaseAuth.getInstance().currentUser?.isEmailVerified == true
    } catch (e: Exception) {
        false
    }

    /**
     * Read the account state the gate needs: `blocked` + `reason` from
     * `access/state`, and the user-entered `profile/profile`. Callback fires on
     * the main thread with `(blocked, reason, profile)`. A missing/unreadable
     * access doc counts as NOT blocked unless a cached block exists, and the
     * profile passes through nullable.
     */
    fun fetchAccountState(ctx: Context, cb: (blocked: Boolean, reason: String, profile: UserProfile?) -> Unit) {
        val appCtx = ctx.applicationContext
        // With no user, cb runs synchronously on the caller's thread with not-blocked defaults.
        val uid = uid() ?: run {
            cb(false, "", null)
            return
        }
        exec.execute {
            var blocked = false
            var reason = ""
            // false until the access read returned, so a thrown access read can't hide a cached block.
            var accessReadOk = false
            var profile: UserProfile? = null
            try {
                val store = FirebaseFirestore.getInstance()
                val userDoc = store.collection("users").document(uid)
                try {
                    val snap = Tasks.await(
                        userDoc.collection("access").document("state").get(),
                        AWAIT_SECONDS, TimeUnit.SECONDS
                    )
                    // This is set right after the await returns and before folding. A document
                    // that is missing but was read still counts as a confirmed read.
                    accessReadOk = true
                    val data = if (snap.exists()) snap.data else null
                    val folded = AccountGate.blockedFromRead(
                        true,
                        data?.get("blocked") as? Boolean,
                        data?.get("reason") as? String
                    )
                    blocked = folded.first
                    reason = folded.second
                } catch (e: Exception) {
                    // Read failure: blocked → false (no lockout without a confirmed record),
                    // accessReadOk → false. Fall back to a cached block below.
                    Log.w(TAG, "access read failed", e)
                }
                // A read that succeeded but found no record still overwrites the cache, so it can
                // clear an old block.
                if (accessReadOk) {
                    // Only a confirmed read refreshes/clears the cache (see BlockCache).
                    BlockCache.record(appCtx, uid, blocked, reason)
                } else {
                    // When the read failed, only a cached confirmed block changes the result. With
                    // no cache entry the user stays not blocked.
                    BlockCache.confirmedBlockReason(appCtx, uid)?.let {
                        blocked = true
                        reason = it
                    }
                }
                // The profile is read whatever happened to the access read. A profile failure
                // leaves profile null but keeps the block result.
                try {
                    val snap = Tasks.await(
                        userDoc.collection("profile").document("profile").get(),
                        AWAIT_SECONDS, TimeUnit.SECONDS
                    )
                    profile = if (snap.exists()) snap.data?.let { UserProfile.fromMap(it) } else null
                } catch (e: Exception) {
                    Log.w(TAG, "profile read failed; local copy will judge", e)
                }
            } catch (e: Exception) {
                // This catches failures before either read, such as FirebaseFirestore.getInstance
                // throwing. The result then stays at the not-blocked defaults.
                Log.w(TAG, "account state fetch failed", e)
            }
            // Publish for the entry router (session-only, never persisted).
            AccountSession.knownBlocked = blocked
            AccountSession.knownBlockReason = reason
            main.post { cb(blocked, reason, profile) }
        }
    }

    /**
     * On resume of a gate-passed (signed-in, non-admin) session, re-read
     * `access/state.blocked` and DROP to [BlockedActivity] if it flipped to true —
     * enforcing an admin block mid-session instead of only at next entry. Interval-throttled
     * ([AccountSession.blockCheckDue]), I/O off the main thread, main-thread nav.
     */
    fun recheckBlocked(activity: Activity) {
        // Only a session that already passed the gate is re-checked. Earlier entry is judged by
        // fetchAccountState.
        if (!AccountSession.gatePassed) return       // not signed in / gate unchecked
        if (isCurrentAdmin()) return   // admin bypass
        // The throttle is claimed before the uid lookup and the read. A missing user or a failed
        // read still uses up the window, and another resume within the window starts no second
        // fetch.
        val now = System.currentTimeMillis()
        if (!AccountSession.blockCheckDue(now)) return
        AccountSession.lastBlockCheckAt = now        // claim the check
        val uid = uid() ?: return
        exec.execute {
            var blocked = false
            var reason = ""
            var readOk = false
            try {
                val snap = Tasks.await(
                    FirebaseFirestore.getInstance()
                        .collection("users").document(uid)
                        .collection("access").document("state")
                        .get(),
                    AWAIT_SECONDS, TimeUnit.SECONDS
                )
                readOk = true
                val data = if (snap.exists()) snap.data else null
                val folded = AccountGate.blockedFromRead(
                    true,
                    data?.get("blocked") as? Boolean,
                    data?.get("reason") as? String
                )
                blocked = folded.first
                reason = folded.second
            } catch (e: Exception) {
                // On failure the result is left not blocked until the cache fallback below.
                reason = ""
            }
            if (readOk) {
                // Cache blocked+reason to the per-uid file (truthful snapshot for the next offline start).
                AccountSession.knownBlocked = blocked
                AccountSession.knownBlockReason = reason
                BlockCache.record(activity.applicationContext, uid, blocked, reason)
            } else {
                // Live read failed (e.g. offline). Do NOT claim "not blocked". Fall back to a prior
                // confirmed block so an already-blocked session stays sticky while offline; don't
                // touch knownBlocked on a null fallback. Throttle clock is already claimed above.
                BlockCache.confirmedBlockReason(activity.applicationContext, uid)?.let {
                    blocked = true
                    reason = it
                    AccountSession.knownBlocked = true
                    AccountSession.knownBlockReason = it
                }
            }
            // Not blocked means nothing happens. Navigation only ever moves toward
            // BlockedActivity.
            if (blocked) {
                main.post {
                    // The post can run after the activity has gone, and then it is skipped.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    // NEW_TASK | CLEAR_TASK empties the back stack, so Back cannot return to the
                    // blocked session.
                    activity.startActivity(
                        Intent(activity, BlockedActivity::class.java)
                            .putExtra("blocked_reason", reason)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                    activity.finish()
                }
            }
        }
    }

    /**
     * Wire the sync-observable derived events.
     */
    fun installHooks(appCtx: Context) {
        // The application context is captured so the long-lived hooks hold no Activity.
        val ctx = appCtx.applicationContext
        SyncHooks.onReportAdded = { rec ->
            log(ctx, ActivityEvents.typeForReport(rec), ActivityEvents.detailForReport(rec))
        }
        SyncHooks.onObservationAdded = { obs ->
            log(ctx, ActivityEvents.OBSERVATION_CREATED, "#${obs.itemNo}")
        }
        SyncHooks.onObservationClosed = { obs ->
            log(ctx, ActivityEvents.OBSERVATION_CLOSED, "#${obs.itemNo}")
        }
    }

    /**
     * Best-effort append of one activity event (background thread). Failure is
     * swallowed — the log must never break the action that produced it.
     */
    fun log(ctx: Context, type: String, detail: String = "") {
        // The uid is taken at call time on the caller's thread. An event logged just before
        // sign-out is still written under that user.
        val uid = uid() ?: return
        val payload = ActivityEvents.record(type, detail, System.currentTimeMillis())
        exec.execute {
            try {
                Tasks.await(
                    FirebaseFirestore.getInstance()
                        .collection("users").document(uid)
                        .collection("activity")
                        .add(payload),
                    AWAIT_SECONDS, TimeUnit.SECONDS
                )
            } catch (_: Exception) {
                // best-effort
            }
        }
    }

    /**
     * Read this month's AI generation count (background thread, `cb` on main).
     * A missing doc yields 0; no signed-in user or a read failure yields null.
     */
    fun fetchAiUsage(cb: (used: Int?) -> Unit) {
        val uid = uid() ?: run { cb(null); return }
        exec.execute {
            val used: Int? = try {
                // Months are counted in UTC with ASCII digits, producing a key like "YYYY-MM".
                // Just after local midnight on the 1st, east of UTC, usage still counts toward the
                // previous month. The formatter is built per call rather than shared across
                // threads.
                val fmt = SimpleDateFormat("yyyy-MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val month = fmt.format(Date())
                val snap = Tasks.await(
                    FirebaseFirestore.getInstance()
                        .collection("users").document(uid)
                        .collection("usage").document(month)
                        .get(),
                    AWAIT_SECONDS, TimeUnit.SECONDS
                )
                // Firestore returns whole numbers as Long, so any Number is accepted. A missing or
                // non-numeric count reads as 0.
                if (snap.exists()) (snap.data?.get("count") as? Number)?.toInt() ?: 0 else 0
            } catch (e: Exception) {
                null
            }
            main.post { cb(used) }
        }
    }

    /**
     * Record `sign_out` then tear down the presence session-marker.
     */
    fun beforeSignOut(ctx: Context, detail: String = "") {
        // Logging comes first because log needs the current uid, which sign-out removes.
        log(ctx, ActivityEvents.SIGN_OUT, detail)
        Presence.sessionEnd(ctx)
    }
}
