package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Device registry gate for the signed-in account: decides whether this phone
// may use the app, registers it, and lets admins list and manage every
// account's devices. Has no UI of its own.
object DeviceService {

    // Last gate verdict, stored together with the account it belongs to, used
    // when the registry can't be read.
    private const val CACHE_VERDICT = "device_gate_verdict"
    private const val CACHE_UID = "device_gate_uid"

    private const val AWAIT_SECONDS = 10L
    /**
     * Six hours: 6 × 3600 × 1000 = 21,600,000 ms.
     */
    private const val LAST_SEEN_REFRESH_MS = 21_600_000L

    private fun nameOf(v: DeviceGate.Verdict) = when (v) {
        DeviceGate.Verdict.Active -> "active"
        DeviceGate.Verdict.Pending -> "pending"
        DeviceGate.Verdict.NoSlots -> "noslots"
    }

    /**
     * Any unrecognised name, null included, reads as Active.
     */
    private fun verdictOf(name: String?) = when (name) {
        "pending" -> DeviceGate.Verdict.Pending
        "noslots" -> DeviceGate.Verdict.NoSlots
        else -> DeviceGate.Verdict.Active
    }

    private fun cache(ctx: Context, uid: String, v: DeviceGate.Verdict) {
        App.prefs(ctx).edit()
            .putString(CACHE_VERDICT, nameOf(v))
            .putString(CACHE_UID, uid)
            .apply()
    }

    /**
     * A verdict cached for a different account, or no cached account at all, yields Pending.
     */
    private fun cached(ctx: Context, uid: String): DeviceGate.Verdict =
        if (App.prefs(ctx).getString(CACHE_UID, null) == uid)
            verdictOf(App.prefs(ctx).getString(CACHE_VERDICT, null))
        else DeviceGate.Verdict.Pending

    // Stable per-install device id; falls back to a stored random id when
    // ANDROID_ID is unavailable.
    fun deviceId(ctx: Context): String {
        val id = runCatching { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
        if (!id.isNullOrBlank()) return id
        val prefs = App.prefs(ctx)
        // The fallback is "fb" plus the 32 hex digits of a UUID without dashes, 34 characters in
        // all. It is stored so later calls return the same id.
        return prefs.getString("device_fallback_id", null)?.takeIf { it.isNotBlank() }
            ?: ("fb" + UUID.randomUUID().toString().replace("-", "")).also {
                prefs.edit().putString("device_fallback_id", it).apply()
            }
    }

    // Manufacturer and model as shown in the device list; "Phone" when both
    // are blank.
    fun deviceModel(): String =
        "${Build.MANUFACTURER.trim()} ${Build.MODEL.trim()}".trim().ifBlank { "Phone" }

    private fun devicesRef(uid: String): CollectionReference = FirebaseFirestore.getInstance()
        .collection("users").document(uid).collection("devices")

    /**
     * One worker thread runs checks, access requests and admin calls one at a time, in the order
     * they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    // Bounded wait: an offline Firestore call would otherwise block the
    // worker thread indefinitely. A timeout throws, and callers fall back.
    private fun <T> Task<T>.await(): T =
        Tasks.await(this, AWAIT_SECONDS, TimeUnit.SECONDS)

    private fun readRegistry(uid: String): List<DeviceGate.DeviceRecord> =
        devicesRef(uid).get().await().documents.map {
            DeviceGate.DeviceRecord.fromMap(it.id, it.data ?: emptyMap())
        }

    // Decide whether this device may use the app. Calls `done` on the main thread.
    // Answers Active when there is no account; an offline or unreadable
    // registry is decided from the cached verdict instead.
    fun check(ctx: Context, done: (DeviceGate.Verdict) -> Unit) {
        val app = ctx.applicationContext
        val user = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
        // The callback is posted even here, so `done` always runs later on the main thread and
        // never inside this call.
        if (user == null) { main.post { done(DeviceGate.Verdict.Active) }; return }
        val uid = user.uid
        // A missing email becomes blank. A blank email never triggers the email refresh below.
        val email = user.email ?: ""
        val isAdmin = AuthGate.isAdmin(email)
        val id = deviceId(app)
        io.execute {
            val verdict = try {
                var registry = readRegistry(uid)
                var v = DeviceGate.decide(registry, id, isAdmin)
                // Only records of kind "phone" count as this device's own.
                var mine = registry.firstOrNull { it.id == id && it.kind == "phone" }
                val now = System.currentTimeMillis()
                val ref = devicesRef(uid).document(id)
                if (mine == null) {
                    // Unregistered phone: register it in the state DeviceGate
                    // picks, then re-read the registry and decide again.
                    val state = DeviceGate.stateToRegister(registry, id, isAdmin)
                    if (state != null) {
                        val fresh = DeviceGate.DeviceRecord(
                            id, state = state, model = deviceModel(),
                            email = email, firstSeen = now, lastSeen = now
                        )
                        // A failed write is ignored. If the re-read also fails, the decision is
                        // made again on the registry read before the write.
                        runCatching { ref.set(fresh.toMap()).await() }
                        registry = runCatching { readRegistry(uid) }.getOrDefault(registry)
                        mine = registry.firstOrNull { it.id == id && it.kind == "phone" }
                        v = DeviceGate.decide(registry, id, isAdmin)
                    }
                } else if (now - mine.lastSeen > LAST_SEEN_REFRESH_MS
                    || mine.model != deviceModel()
                    || (email.isNotBlank() && mine.email != email)
                ) {
                    // Refresh lastSeen, model and email when stale or changed.
                    runCatching {
                        ref.set(
                            mapOf("lastSeen" to now, "model" to deviceModel(), "email" to email),
                            SetOptions.merge()
                        ).await()
                    }
                }
                // While this phone's own request is pending and no phone is
                // active yet, poll the registry a few times for a decision.
                // A failed read ends the polling.
                var polls = 0
                while (!isAdmin && v == DeviceGate.Verdict.Pending &&
                    mine?.state == "pending" &&
                    DeviceGate.activePhoneCount(registry) == 0 && polls < 4
                ) {
                    // Each poll sleeps 3 s on the single io thread, so at most 4 polls add about
                    // 12 s plus up to 10 s per read. Every other queued registry call waits that
                    // long.
                    Thread.sleep(3000)
                    registry = runCatching { readRegistry(uid) }.getOrNull() ?: break
                    mine = registry.firstOrNull { it.id == id && it.kind == "phone" }
                    v = DeviceGate.decide(registry, id, isAdmin)
                    polls++
                }
                // The cache is written only on this success path. A failed run keeps the previous
                // cached verdict untouched.
                cache(app, uid, v)
                v
            } catch (e: Exception) {
                // Offline, slow, or unreadable: fall back to the last cached
                // verdict for this account.
                cached(app, uid)
            }
            // Stamp the check time whatever the outcome.
            DeviceSession.lastCheckAt = System.currentTimeMillis()
            main.post { done(verdict) }
        }
    }

    // "Register device / request access": record this phone as pending (a
    // merge write of its own record only) and re-run the gate. A failed write
    // is ignored; the gate check decides either way.
    fun requestAccess(ctx: Context, done: (DeviceGate.Verdict) -> Unit) {
        val app = ctx.applicationContext
        val user = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
        // With no account this answers Pending, whereas check() answers Active.
        if (user == null) { main.post { done(DeviceGate.Verdict.Pending) }; return }
        val uid = user.uid
        val id = deviceId(app)
        val now = System.currentTimeMillis()
        io.execute {
            runCatching {
                devicesRef(uid).document(id).set(
                    mapOf(
                        "kind" to "phone",
                        "state" to "pending",
                        "model" to deviceModel(),
                        "email" to (user.email ?: ""),
                        "requestedAt" to now,
                        "lastSeen" to now
                    ),
                    SetOptions.merge()
                ).await()
            }
            // check() is started from the main thread after the write has finished or failed, so
            // its registry read comes after this write.
            main.post { check(app, done) }
        }
    }

    // At most one live check per five minutes once the gate has passed.
    // Sends the viewer to [DeviceBlockedActivity] when the verdict is no
    // longer Active. Skipped for admins.
    fun recheckIfDue(activity: Activity) {
        if (!AccountSession.gatePassed) return
        if (AccountService.isCurrentAdmin()) return
        val now = System.currentTimeMillis()
        // 300,000 ms is five minutes.
        if (now - DeviceSession.lastCheckAt < 300_000L) return
        // Stamp before the probe; check() stamps again when it finishes.
        DeviceSession.lastCheckAt = now
        val app = activity.applicationContext
        // The verdict arrives later, so the activity may already be finishing or destroyed by
        // then. Nothing is launched in that case.
        check(app) { v ->
            if (v != DeviceGate.Verdict.Active &&
                !activity.isFinishing && !activity.isDestroyed
            ) {
                activity.startActivity(
                    Intent(activity, DeviceBlockedActivity::class.java)
                        .putExtra("device_can_request", v == DeviceGate.Verdict.Pending)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                activity.finish()
            }
        }
    }

    data class AdminDevice(val uid: String, val record: DeviceGate.DeviceRecord)

    // Why an admin-devices fetch came back empty-handed.
    enum class LoadFailure { PERMISSION, CONNECTION }

    // Admin only: every account's devices, read through a collection-group
    // query. done's list is null whenever a failure reason is given.
    fun fetchAllDevices(done: (List<AdminDevice>?, LoadFailure?) -> Unit) {
        io.execute {
            val result = try {
                // A collection-group query matches every collection named "devices", whatever its
                // parent document.
                val snap = FirebaseFirestore.getInstance().collectionGroup("devices").get().await()
                val out = snap.documents.map { doc ->
                    // Path is users/{uid}/devices/{deviceId}; collection groups
                    // always return a fully-qualified reference.
                    val uid = doc.reference.path.split("/").getOrNull(1).orEmpty()
                    AdminDevice(uid, DeviceGate.DeviceRecord.fromMap(doc.id, doc.data ?: emptyMap()))
                }
                out to null
            } catch (e: Exception) {
                // Permission denied is reported apart from anything else
                // (offline, timeout), which counts as a connection problem.
                null to (if (isPermissionDenied(e)) LoadFailure.PERMISSION else LoadFailure.CONNECTION)
            }
            main.post { done(result.first, result.second) }
        }
    }

    // Walks the cause chain looking for a PERMISSION_DENIED Firestore error.
    private fun isPermissionDenied(e: Throwable?): Boolean {
        // Tasks.await wraps a task failure in an ExecutionException, so the Firestore error is
        // found on the cause chain rather than at the top.
        var cur = e
        while (cur != null) {
            if (cur is FirebaseFirestoreException &&
                cur.code == FirebaseFirestoreException.Code.PERMISSION_DENIED
            ) return true
            cur = cur.cause
        }
        return false
    }

    // Admin sets the state of any account's device, stamping decidedAt.
    fun setDeviceState(uid: String, deviceId: String, state: String, done: (ok: Boolean, denied: Boolean) -> Unit) {
        io.execute {
            val result = try {
                devicesRef(uid).document(deviceId)
                    .set(mapOf("state" to state, "decidedAt" to System.currentTimeMillis()), SetOptions.merge())
                    .await()
                // The first value is success. The second is set only on failure and tells whether
                // the failure was a permission denial.
                true to false
            } catch (e: Exception) { false to isPermissionDenied(e) }
            main.post { done(result.first, result.second) }
        }
    }
}
