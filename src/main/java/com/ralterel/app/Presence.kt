package com.ralterel.app

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Gerçek kullanım-online izleyici: online durumu + toplam online süresi.
 *
 * Uygulama ön plana geldiğinde / arka plana düştüğünde çağrılır:
 *  - onForeground → users/{uid}/status/state: online:true, sessionStart:<epochMs>
 *                   (+ okunan mevcut toplam) YAZ.
 *  - heartbeat   → 60 sn'de bir online:true, lastSeen:<epochMs>.
 *  - onBackground → toplam süreyi (önceki toplam + bu oturumun süresi)
 *                   totalOnlineSeconds olarak yaz, online:false.
 *
 * lastSeen = epoch milisaniye.
 *
 * Süre mantığı (oturum süresi hesabı, oturum biriktirme) saf [PresenceMath]'ta
 * — Firestore'suz.
 */
object Presence {

    /**
     * Used as both initial delay and period, so the first heartbeat comes 60 s after onForeground,
     * not at once.
     */
    private const val HEARTBEAT_SECONDS = 60L
    /**
     * One thread runs start and end writes in submission order, so an end write cannot overtake
     * the start write before it. Daemon, so it never keeps the process alive.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "safety-presence").apply { isDaemon = true }
    }

    /**
     * 0 means no open session; onForeground and sessionEnd both test this.
     */
    @Volatile private var sessionStartMs = 0L            // bu oturumun başlangıcı
    // Başlangıçta toplam okunduğunda gerçek değere set edilir (>=0). -1 = okunamadı
    // (sessionEnd bu durumda toplamı YAZMAZ; bu sayede geçici Firestore hatası
    // toplamı SIFIRLAMAZ).
    @Volatile private var baseTotalSeconds = -1L
    @Volatile private var heartbeat: ScheduledExecutorService? = null

    /** uygulama ön plana geldi → oturumu başlat + heartbeat başlat. */
    fun onForeground(ctx: Context) {
        // Repeated foreground calls during an open session are ignored, so the start time and read
        // total are not reset.
        if (sessionStartMs > 0L) return                  // zaten oturum açık
        val app = ctx.applicationContext
        val uid = currentUid() ?: return
        val now = System.currentTimeMillis()
        sessionStartMs = now
        // Reset before the read is queued, so a sessionEnd arriving before the read finishes sees
        // -1 and leaves the total alone.
        baseTotalSeconds = -1L
        exec.execute {
            // Mevcut toplamı oku; OKUNAMADIYSA -1 bırak,
            // ASLA 0 varsayma (kayıtlı toplamı ezip birikimi sıfırlardı).
            val total = try {
                // Blocking is fine here because this runs on exec, not on the caller; a timeout
                // throws and ends up as -1.
                val doc = Tasks.await(stateRef(uid).get(), 10, TimeUnit.SECONDS)
                // An existing document without a numeric totalOnlineSeconds counts as 0.
                if (doc.exists()) (doc.data?.get("totalOnlineSeconds") as? Number)?.toLong() ?: 0L
                else 0L                                  // belge YOK = gerçekten 0
            } catch (e: Exception) { -1L }               // okunamadı → bilinmiyor
            // Stored before the write, so a sessionEnd called from now on can add to it.
            baseTotalSeconds = total
            try {
                // total bilinmiyorsa toplamı dokunma (merge ezmesin); yalnız oturum+online.
                val body = if (total >= 0) PresenceMath.startBody(now, total)
                else PresenceMath.heartbeatBody(now) + ("sessionStart" to now)
                // Merge leaves fields not in body untouched.
                Tasks.await(stateRef(uid).set(body, SetOptions.merge()), 10, TimeUnit.SECONDS)
            } catch (_: Exception) {}
        }
        // The uid is captured now; heartbeats keep writing to this uid's document until stopped.
        startHeartbeat(app, uid)
    }

    /** uygulama arka plana düştü → oturum süresini hesapla, online:false yaz. */
    fun onBackground(ctx: Context) { sessionEnd(ctx) }

    /** tekrarlayan çağrıya dayanıklı: yalnız bir kez yazar (sessionStartMs sıfırlanır). */
    fun sessionEnd(ctx: Context) {
        val start = sessionStartMs
        if (start <= 0L) return
        // Cleared before anything else, so a second call returns at the check above and at most
        // one end write happens per session.
        sessionStartMs = 0L
        stopHeartbeat()
        // With no signed-in user the session still closes, but nothing is written.
        val uid = currentUid() ?: return
        val now = System.currentTimeMillis()
        // Read on the caller thread; if the start read is still pending this is -1 and the end
        // write skips the total.
        val base = baseTotalSeconds
        exec.execute {
            try {
                val body = if (base >= 0) PresenceMath.endBody(now, base, start)
                else mapOf("online" to false, "lastSeen" to now) // toplam bilinmiyor: dokunma
                Tasks.await(stateRef(uid).set(body, SetOptions.merge()), 10, TimeUnit.SECONDS)
            } catch (_: Exception) {}
        }
    }

    private fun startHeartbeat(ctx: Context, uid: String) {
        // Stops any earlier scheduler, so at most one heartbeat runs.
        stopHeartbeat()
        val sched = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "safety-presence-hb").apply { isDaemon = true }
        }
        heartbeat = sched
        sched.scheduleAtFixedRate({
            try {
                Tasks.await(
                    stateRef(uid).set(PresenceMath.heartbeatBody(System.currentTimeMillis()), SetOptions.merge()),
                    10, TimeUnit.SECONDS
                )
            } catch (_: Exception) {}
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * shutdownNow interrupts a heartbeat blocked in Tasks.await; its catch swallows the
     * interruption.
     */
    private fun stopHeartbeat() { heartbeat?.shutdownNow(); heartbeat = null }

    /**
     * Any exception from FirebaseAuth counts as signed out.
     */
    private fun currentUid(): String? = try { FirebaseAuth.getInstance().currentUser?.uid } catch (_: Exception) { null }
    private fun stateRef(uid: String): DocumentReference =
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .collection("status").document("state")
}
