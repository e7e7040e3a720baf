package com.ralterel.app

/**
 * Saf (Firestore'suz) online süresi hesabı.
 * Presence.kt bunları çağırır; gerçek zaman
 * üretmez — verilen başlangıç/bitiş epoch millerinden toplam süreyi çıkarır.
 */
internal object PresenceMath {

    /** bu oturumun süresi (sn) = bitiş - başlangıç, negatif/0 başlangıçta 0. */
    fun sessionSeconds(sessionStartMs: Long, endMs: Long): Long {
        // A start of 0 or less means no session, so it adds nothing.
        if (sessionStartMs <= 0L) return 0L
        val elapsedMs = endMs - sessionStartMs
        // A clock going backwards gives 0, never a negative amount. Division truncates: start
        // 1,000,000, end 1,090,999 gives 90 s.
        return if (elapsedMs > 0) elapsedMs / 1000L else 0L
    }

    /** toplam = önceki toplam + bu oturumun süresi. */
    fun accumulated(totalBeforeSeconds: Long, sessionStartMs: Long, endMs: Long): Long =
        totalBeforeSeconds + sessionSeconds(sessionStartMs, endMs)

    /** oturum başlangıcı yazımı: online:true, lastSeen, sessionStart ve
     *  okunan mevcut toplam (MERGE ile yazılır). */
    fun startBody(nowMs: Long, totalBeforeSeconds: Long): Map<String, Any> = linkedMapOf(
        "online" to true,
        "lastSeen" to nowMs,
        "sessionStart" to nowMs,
        "totalOnlineSeconds" to totalBeforeSeconds // alan yoksa kurar; varsa zaten bu değer
    )

    /** oturum bitişi: online:false + lastSeen + toplam = önceki + bu oturum. */
    fun endBody(nowMs: Long, totalBeforeSeconds: Long, sessionStartMs: Long): Map<String, Any> = linkedMapOf(
        "online" to false,
        "lastSeen" to nowMs,
        "sessionStart" to sessionStartMs,
        "totalOnlineSeconds" to accumulated(totalBeforeSeconds, sessionStartMs, nowMs)
    )

    /** heartbeat: online:true + yeni lastSeen (toplam dokunulmaz). */
    fun heartbeatBody(nowMs: Long): Map<String, Any> = linkedMapOf(
        "online" to true,
        "lastSeen" to nowMs
    )
}
