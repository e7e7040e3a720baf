package com.ralterel.app

/**
 * Pure Firebase Phone Auth rules backing the verified profile-number.
 * Kept free of any Android/Firebase dependency so the normalisation,
 * validation and error-mapping are unit-testable on the JVM.
 */
object PhoneVerifyRules {

    /** Strip spaces / dashes / parentheses so a typed number with
     *  separators resolves to one canonical form. */
    fun normalise(raw: String): String =
        raw.trim().replace(" ", "").replace("-", "").replace("(", "").replace(")", "")

    /** A sendable number is in E.164 form: a leading '+' followed only by
     *  digits, 8 to 16 characters in total. Anything else can't be sent an
     *  SMS code, so there's no point firing verify for it. */
    fun canSendCode(raw: String): Boolean {
        // The input is normalised again so callers may pass raw typed text. Normalising twice
        // gives the same result.
        val n = normalise(raw)
        // The length includes the '+', so 8..16 means 7 to 15 digits.
        return n.startsWith("+") && n.length in 8..16 && n.drop(1).all { it.isDigit() }
    }

    /**
     * Map a Firebase phone-auth error CODE (FirebaseAuthException.errorCode)
     * to a short error key. Unknown / null codes get a generic fallback.
     */
    fun errorKeyForCode(code: String?): String = when (code) {
        "ERROR_INVALID_PHONE_NUMBER", "ERROR_MISSING_PHONE_NUMBER" -> "bad_number"
        "ERROR_TOO_MANY_REQUESTS", "ERROR_QUOTA_EXCEEDED" -> "quota"
        "ERROR_INVALID_VERIFICATION_CODE", "ERROR_INVALID_VERIFICATION_ID" -> "bad_code"
        "ERROR_SESSION_EXPIRED", "ERROR_CODE_EXPIRED" -> "expired"
        "ERROR_NETWORK_REQUEST_FAILED"      -> "network"
        "ERROR_PROVIDER_ALREADY_LINKED"     -> "already_linked"
        "ERROR_CREDENTIAL_ALREADY_IN_USE",
        "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> "in_use"
        // The sign-in provider is disabled for the project; some SDK
        // paths report it without the ERROR_ prefix.
        "ERROR_OPERATION_NOT_ALLOWED", "OPERATION_NOT_ALLOWED"
                                            -> "not_allowed"
        // App Check / attestation refused the request.
        "ERROR_INVALID_APP_CREDENTIAL",
        "ERROR_APP_NOT_AUTHORIZED",
        "ERROR_MISSING_APP_CREDENTIAL",
        "ERROR_CAPTCHA_CHECK_FAILED"        -> "app_check"
        "ERROR_REQUIRES_RECENT_LOGIN"       -> "recent_login"
        else                                -> "generic"
    }

    /**
     * Classify an error / log MESSAGE for known signals when the error
     * CODE alone doesn't identify the failure.
     *
     * Returns an error key when the message matches a known pattern
     * ("app_check", "quota", "not_allowed", "network"), or `null` when no
     * signal was recognised (caller should fall back to [errorKeyForCode]).
     */
    fun errorKeyForMessage(message: String?): String? {
        // Uppercasing makes the matches case-insensitive. A null or empty message returns null.
        val m = message.orEmpty().uppercase()
        if (m.isEmpty()) return null
        // app_check is tested first, so a message that mentions both CAPTCHA and NETWORK
        // classifies as app_check.
        if (m.contains("INVALID_APP_CREDENTIAL") ||
            m.contains("MISSING_APP_CREDENTIAL") ||
            m.contains("APP_NOT_AUTHORIZED") ||
            m.contains("PLAY INTEGRITY") ||
            m.contains("INVALID_PLAY_INTEGRITY") ||
            m.contains("PLAY_INTEGRITY") ||
            m.contains("RECAPTCHA") ||
            m.contains("CAPTCHA")
        ) return "app_check"
        if (m.contains("TOO_MANY_REQUESTS") || m.contains("QUOTA")) return "quota"
        if (m.contains("OPERATION_NOT_ALLOWED")) return "not_allowed"
        // "NETWORK" is the broadest substring, so it is checked last to keep it from masking the
        // more specific signals.
        if (m.contains("NETWORK")) return "network"
        return null
    }

    /**
     * Build a [Diag] for a phone-auth failure. The key comes from [code],
     * or from [messages] when the code maps to "generic". Without a code,
     * the bracket text is the first non-blank class name plus the first
     * non-blank message (whitespace collapsed, capped at 120 chars).
     */
    fun diagnose(code: String?, messages: List<String>, classNames: List<String>): Diag {
        var key = errorKeyForCode(code)
        if (key == "generic") {
            // This only runs when the code is null, unknown or otherwise maps to "generic". All
            // messages are joined, so a signal in any one of them counts.
            key = errorKeyForMessage(messages.joinToString(" ")) ?: "generic"
        }
        val className = classNames.firstOrNull { !it.isBlank() } ?: "Exception"
        val bracket = if (code.isNullOrBlank()) {
            val message = messages.firstOrNull { !it.isBlank() }
                ?.replace(Regex("\\s+"), " ")?.trim() ?: ""
            val full = if (message.isEmpty()) className else "$className: $message"
            // A 150-character text becomes its first 117 characters plus "…", giving 118. Texts of
            // 120 characters or fewer are kept whole.
            if (full.length > 120) full.substring(0, 117) + "\u2026" else full
        } else {
            // When a code is present, the bracket is just the raw code and the messages are not
            // used.
            code
        }
        // short is the class name when there is no code, otherwise the code itself.
        return Diag(key, code, bracket, if (code.isNullOrBlank()) className else code)
    }

    /** Diagnostic summary of a phone-auth failure: error [key], raw
     *  [code], a [bracket] detail text and a [short] label. */
    data class Diag(val key: String, val code: String?, val bracket: String, val short: String)
}
