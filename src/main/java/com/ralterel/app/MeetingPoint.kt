package com.ralterel.app

import java.util.UUID

/**
 * A discussion point recorded during a meeting. A point can optionally be marked as an
 * action, which carries an owner, a due date and a done flag, and may be linked to a
 * plan item via [planItemId].
 */
data class MeetingPoint(
    val id: String = UUID.randomUUID().toString(),
    var text: String = "",
    var isAction: Boolean = false,
    var owner: String = "",
    var dueDate: String = "",
    var done: Boolean = false,
    var planItemId: String = "",
    var createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * createdAt is written as a Double, which holds epoch milliseconds exactly; fromMap converts
     * it back with toLong.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "id" to id,
        "text" to text,
        "isAction" to isAction,
        "owner" to owner,
        "dueDate" to dueDate,
        "done" to done,
        "planItemId" to planItemId,
        "createdAt" to createdAt.toDouble(),
    )

    companion object {
        // A missing id yields a new random one on every load; missing or non-Boolean flags read as
        // false.
        fun fromMap(m: Map<String, Any>): MeetingPoint = MeetingPoint(
            id = MiniJson.str(m["id"]) ?: UUID.randomUUID().toString(),
            text = MiniJson.str(m["text"]) ?: "",
            isAction = m["isAction"] as? Boolean ?: false,
            owner = MiniJson.str(m["owner"]) ?: "",
            dueDate = MiniJson.str(m["dueDate"]) ?: "",
            done = m["done"] as? Boolean ?: false,
            planItemId = MiniJson.str(m["planItemId"]) ?: "",
            createdAt = (MiniJson.num(m["createdAt"])).toLong(),
        )
    }
}
