package com.ralterel.app

// Device-sharing limit enforcement (pure decision logic).
//
// Model: up to 2 ACTIVE *phone* slots; other device kinds never consume a
// slot. Admin devices are always active. Newly signing-in devices are
// "pending" and must be approved by an admin before they work.
object DeviceGate {

    const val MAX_PHONES = 2

    const val KIND_PHONE = "phone"

    const val STATE_PENDING = "pending"
    const val STATE_ACTIVE = "active"
    const val STATE_BLOCKED = "blocked"
    const val STATE_REMOVED = "removed"

    // One registered device. The map keys in toMap/fromMap are the stored field names.
    data class DeviceRecord(
        val id: String,
        val kind: String = KIND_PHONE,
        val state: String = STATE_PENDING,
        val model: String = "",
        val email: String = "",
        val firstSeen: Long = 0L,
        val lastSeen: Long = 0L
    ) {
        /**
         * The id is not stored in the map; fromMap receives it separately.
         */
        fun toMap(): Map<String, Any> = linkedMapOf(
            "kind" to kind,
            "state" to state,
            "model" to model,
            "email" to email,
            "firstSeen" to firstSeen,
            "lastSeen" to lastSeen
        )
        /**
         * Values of the wrong type fall back to the same defaults as missing ones.
         */
        companion object {
            // Missing or blank kind/state fall back to their defaults.
            fun fromMap(id: String, m: Map<String, Any?>) = DeviceRecord(
                id = id,
                kind = (m["kind"] as? String)?.takeIf { it.isNotBlank() } ?: KIND_PHONE,
                state = (m["state"] as? String)?.takeIf { it.isNotBlank() } ?: STATE_PENDING,
                model = m["model"] as? String ?: "",
                email = m["email"] as? String ?: "",
                firstSeen = (m["firstSeen"] as? Number)?.toLong() ?: 0L,
                lastSeen = (m["lastSeen"] as? Number)?.toLong() ?: 0L
            )
        }
    }

    sealed class Verdict {
        object Active : Verdict()   // proceed
        object Pending : Verdict()  // wait for an admin to approve this device
        object NoSlots : Verdict()  // 2 phones already active
    }

    /**
     * Pending, blocked and removed phones never count toward the limit.
     */
    fun activePhoneCount(devices: List<DeviceRecord>): Int =
        devices.count { it.kind == KIND_PHONE && it.state == STATE_ACTIVE }

    // Would allowing this device leave us within the 2-active-phone limit?
    fun canAllow(devices: List<DeviceRecord>): Boolean =
        activePhoneCount(devices) < MAX_PHONES

    // The verdict for THIS device given the full list. Pure + deterministic.
    fun decide(devices: List<DeviceRecord>, myId: String, isAdmin: Boolean): Verdict {
        // Admins skip the count entirely and are never told NoSlots.
        if (isAdmin) return Verdict.Active
        // Only phone records match, so a record of another kind with this id is treated here as
        // unregistered.
        val me = devices.firstOrNull { it.id == myId && it.kind == KIND_PHONE }
        // Already an active/allowed slot → fine.
        if (me?.state == STATE_ACTIVE) return Verdict.Active
        // Example: with 0 active phones, an unregistered phone gets Active but an existing pending
        // record gets Pending; with 2 active, both get NoSlots.
        val phones = activePhoneCount(devices)
        // No active phone yet → an unregistered phone may proceed.
        if (me == null && phones == 0) return Verdict.Active
        // Limit reached → no slots; otherwise wait for approval.
        return if (phones >= MAX_PHONES) Verdict.NoSlots else Verdict.Pending
    }

    // The state a newly-registering device should be written with. Never
    // downgrades an existing record (returns null for an already registered phone).
    // Admins are always active; phones default to pending.
    fun stateToRegister(devices: List<DeviceRecord>, myId: String, isAdmin: Boolean): String? {
        val existing = devices.firstOrNull { it.id == myId && it.kind == KIND_PHONE }
        // This covers pending, blocked and removed records too, so re-registering never resets
        // their state.
        if (existing != null) return null // already registered → leave untouched
        return if (isAdmin) STATE_ACTIVE else STATE_PENDING
    }
}
