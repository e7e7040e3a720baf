/*
 * Holds a user-written slogan and converts it to and from a string-keyed map. createdAt is written
 * as a Double and read back through MiniJson.num, then truncated to Long.
 */
package com.ralterel.app

/**
 * A safety slogan the user wrote themselves.
 */
data class CustomSlogan(
    val id: String = "",
    var text: String = "",
    var createdAt: Long = System.currentTimeMillis()
) {
    fun toMap(): Map<String, Any> = linkedMapOf(
        "id" to id,
        "text" to text,
        "createdAt" to createdAt.toDouble()
    )

    companion object {
        // A missing id or text becomes an empty string.
        fun fromMap(m: Map<String, Any?>): CustomSlogan {
            return CustomSlogan(
                id = MiniJson.str(m["id"]) ?: "",
                text = MiniJson.str(m["text"]) ?: "",
                createdAt = MiniJson.num(m["createdAt"]).toLong()
            )
        }
    }
}
