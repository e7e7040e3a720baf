package com.ralterel.app

/** Pure prepare/parse logic for the server-paid AI helper. */
object ServerAi {
    const val ENDPOINT = "https://functions.example/aiDraft"
    const val MAX_PROMPT_CHARS = 20_000
    const val MAX_IMAGES = 4
    const val MAX_IMAGE_CHARS = 2_000_000
    const val SIGN_IN_REQUIRED =
        "Add your Replicate token in Settings — or sign in — to use AI drafting."

    /** The callable request envelope: `{ "data": { prompt, images, system, "maxTokens"? } }`. */
    fun requestBody(prompt: String, images: List<String>, system: String, maxTokens: Int? = null): String {
        // linkedMapOf keeps the keys in this order in the JSON output.
        val data = linkedMapOf<String, Any>("prompt" to prompt, "images" to images, "system" to system)
        // maxTokens is left out entirely when null instead of being sent as a null value.
        if (maxTokens != null) data["maxTokens"] = maxTokens
        return MiniJson.write(linkedMapOf("data" to data))
    }

    /** A friendly client-side reason NOT to send, else null. */
    fun limitError(prompt: String, images: List<String>): String? = when {
        // Prompt length is checked first, so its message wins when both limits are exceeded.
        prompt.length > MAX_PROMPT_CHARS ->
            "This is too long for the free server AI ($MAX_PROMPT_CHARS characters). " +
                "Add your own Replicate token in Settings for very long work."
        // The size limit applies to each image's base64 length, not to the total.
        images.size > MAX_IMAGES || images.any { it.length > MAX_IMAGE_CHARS } ->
            "These photos are too large for the free server AI. " +
                "Add your own Replicate token in Settings, or use smaller photos."
        else -> null
    }

    /** Map the callable response to a [AiClient.Result]. Errors arrive as
     *  `{ "error": { "message": ... } }`; success as 2xx with `{ "result": { "text": ... } }`. */
    fun parseReply(code: Int, body: String): AiClient.Result<String> {
        // Any parse failure leaves root null instead of throwing.
        val root = runCatching { MiniJson.obj(MiniJson.parse(body)) }.getOrNull()
        val errMsg = root?.let { MiniJson.str(MiniJson.obj(it["error"])["message"]) }
        // A server error message takes priority, even with a 2xx status.
        if (!errMsg.isNullOrBlank()) return AiClient.Result.Err(errMsg)
        // Non-2xx without a message, or an unreadable body, gives a generic error showing the
        // code.
        if (root == null || code !in 200..299) return AiClient.Result.Err("AI service error ($code). Please try again.")
        val text = MiniJson.str(MiniJson.obj(root["result"])["text"])
        // An empty or missing text counts as a failure, not an empty draft.
        return if (text.isNullOrEmpty()) AiClient.Result.Err("AI returned no text. Please try again.")
        else AiClient.Result.Ok(text)
    }

}
