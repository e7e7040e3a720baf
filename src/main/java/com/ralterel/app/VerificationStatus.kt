package com.ralterel.app

/**
 * The owner's review of an account's identity documents, as `access/state.verificationStatus`
 * stores it.
 */
object VerificationStatus {
    const val PENDING = "PENDING"
    const val VERIFIED = "VERIFIED"
    const val REJECTED = "REJECTED"

    /** The stored value read as one of the three; anything missing or unknown is still [PENDING]. */
    fun fromAccessValue(value: Any?): String = when ((value as? String)?.trim()?.uppercase()) {
        VERIFIED -> VERIFIED
        REJECTED -> REJECTED
        else -> PENDING
    }
}
