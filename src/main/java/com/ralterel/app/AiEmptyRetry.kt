package com.ralterel.app

/**
 * One silent retry when an AI generate returns no usable text
 * ("AI returned no text. Please try again.") or a blank Ok value.
 */
object AiEmptyRetry {

    /**
     * Matched by exact string equality. Any change to the error's wording silently turns the retry
     * off.
     */
    private const val EMPTY_MESSAGE = "AI returned no text. Please try again."

    /** True for a blank Ok value or the exact no-text error. */
    fun isEmpty(r: AiClient.Result<String>): Boolean = when (r) {
        is AiClient.Result.Ok -> r.value.isBlank()
        is AiClient.Result.Err -> r.message == EMPTY_MESSAGE
    }

    /** Execute [call]; if the first result is empty, execute once more. */
    fun withOneRetry(call: () -> AiClient.Result<String>): AiClient.Result<String> {
        // At most two calls. The second result is returned unchanged even if it is empty too.
        // Other errors are returned at once without a retry.
        val first = call()
        return if (isEmpty(first)) call() else first
    }
}
