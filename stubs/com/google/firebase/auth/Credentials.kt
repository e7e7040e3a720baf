// Stand-in for Firebase Auth's credentials and providers, PhoneAuthProvider and PhoneAuthOptions
// (firebase-auth is not served). There is no SMS gateway: a phone verification records its code
// in the sign-in stand-in's outbox (Accounts) and reports the code as sent. Only the members that
// the app calls.
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Proof of identity for one sign-in method ([provider] is its provider id). */
abstract class AuthCredential internal constructor(internal val provider: String)

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential(EmailAuthProvider.PROVIDER_ID)

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential(GoogleAuthProvider.PROVIDER_ID)

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val code: String) :
    AuthCredential(PhoneAuthProvider.PROVIDER_ID)

object EmailAuthProvider {
    const val PROVIDER_ID = "password"
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"
    /**
     * The access token is dropped; Firebase can build a Google credential from either token, while
     * here only the ID token is kept.
     */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks?,
) {
    class Builder internal constructor() {
        private var number = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(number: String) = apply { this.number = number }
        /**
         * The timeout here and the activity below are ignored; Firebase uses them for automatic
         * code retrieval and for its reCAPTCHA fallback.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(number, callbacks)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

object PhoneAuthProvider {
    const val PROVIDER_ID = "phone"

    /** How long a recorded code stays valid. */
    private const val CODE_MS = 10 * 60_000L

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /** Records a six-digit code for the number and reports it sent, or reports a bad number; on the main thread. */
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val cb = options.callbacks ?: throw IllegalArgumentException("No callbacks set")
        val number = options.phoneNumber
        if (!Regex("\\+[0-9]{7,15}").matches(number)) {
            StandIn.main.post { cb.onVerificationFailed(FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")) }
            return
        }
        val vid = Accounts.newId(32)
        val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
        synchronized(StandIn.lock) {
            val db = Accounts.load()
            val sms = db.optJSONObject("sms") ?: JSONObject().also { db.put("sms", it) }
            sms.put(vid, JSONObject().put("phone", number).put("code", code).put("at", System.currentTimeMillis()))
            Accounts.send(db, "sms", number, code)
            Accounts.save(db)
        }
        // Only onCodeSent follows; Firebase may instead call onVerificationCompleted when it reads
        // or skips the SMS itself, which this stub never does.
        StandIn.main.post { cb.onCodeSent(vid, ForceResendingToken()) }
    }

    fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)

    /** The number a phone credential proves, or the service's error for it. */
    internal fun phoneFor(db: JSONObject, c: PhoneAuthCredential): String {
        val rec = db.optJSONObject("sms")?.optJSONObject(c.verificationId)
            ?: throw FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID", "The verification ID is invalid.")
        if (System.currentTimeMillis() - rec.optLong("at") > CODE_MS)
            throw FirebaseAuthException("ERROR_SESSION_EXPIRED", "The SMS code has expired.")
        if (rec.optString("code") != c.code.trim())
            throw FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid.")
        return rec.getString("phone")
    }
}
