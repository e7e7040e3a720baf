package com.ralterel.app

/**
 * Turns AI service error responses into short user-facing messages.
 */
object ReplicateErrors {

    /**
     * The body's "detail" text, trimmed and cut to 200 characters. Blank
     * when the body carries no detail or cannot be parsed.
     */
    fun detailOf(body: String): String {
        if (body.isBlank()) return ""
        // Parse and object errors are caught and become a blank detail, so a malformed body falls
        // back to the generic message.
        val detail = runCatching { MiniJson.obj(MiniJson.parse(body)) }
            .getOrNull()
            ?.let { MiniJson.str(it["detail"]) }
            ?.trim()
            .orEmpty()
        // Cut after trimming.
        return detail.take(200)
    }

    /**
     * The status code with the body's detail, or a generic message when
     * there is no detail.
     */
    fun httpMessage(code: Int, body: String): String {
        val detail = detailOf(body)
        return if (detail.isNotEmpty()) "AI service error ($code): $detail"
        else "AI service error ($code). Check the token and connection."
    }
}
