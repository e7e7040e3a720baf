// Stand-in for Firebase Auth's FirebaseUser, UserInfo and UserProfileChangeRequest (firebase-auth is
// not served): a handle on one account of the device's sign-in stand-in (Accounts), read afresh on
// every access. Only the members that the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIn
import org.json.JSONObject

/** One sign-in method linked to an account: "password", "phone" or "google.com". */
class UserInfo internal constructor(val providerId: String)

class UserProfileChangeRequest private constructor(internal val displayName: String?) {
    class Builder {
        private var name: String? = null
        fun setDisplayName(name: String?) = apply { this.name = name }
        fun build() = UserProfileChangeRequest(name)
    }
}

class FirebaseUser internal constructor(val uid: String) {

    private fun acc(): JSONObject = Accounts.byUid(Accounts.load(), uid) ?: JSONObject()

    val email: String? get() = synchronized(StandIn.lock) { acc().optString("email").ifEmpty { null } }
    val phoneNumber: String? get() = synchronized(StandIn.lock) { acc().optString("phone").ifEmpty { null } }
    val isEmailVerified: Boolean get() = synchronized(StandIn.lock) { acc().optBoolean("verified") }
    val providerData: List<UserInfo> get() = synchronized(StandIn.lock) { Accounts.providers(acc()).map { UserInfo(it) } }

    /** Runs [block] on this account, then saves; a deleted account fails as the service does. */
    private fun <T> edit(block: (db: JSONObject, acc: JSONObject) -> T): Task<T> = StandIn.task {
        val db = Accounts.load()
        val acc = Accounts.byUid(db, uid)
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "This account has been deleted.")
        block(db, acc).also { Accounts.save(db) }
    }

    /** Records a verification mail in the outbox; opening its link marks the address verified in [Accounts]. */
    fun sendEmailVerification(): Task<Void?> = edit { db, acc ->
        Accounts.send(db, "verify_email", acc.getString("email"), Accounts.newId(24))
        null
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> = edit { _, acc ->
        acc.put("name", request.displayName ?: "")
        null
    }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = edit { db, acc ->
        val ids = Accounts.providers(acc)
        if (credential.provider in ids)
            throw FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "This account is already linked to a ${credential.provider} credential.")
        when (credential) {
            is PhoneAuthCredential -> {
                val phone = PhoneAuthProvider.phoneFor(db, credential)
                if (Accounts.byPhone(db, phone) != null)
                    throw FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This phone number is already linked to another account.")
                acc.put("phone", phone)
            }
            else -> throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                "This device's sign-in stand-in cannot check ${credential.provider} credentials.")
        }
        Accounts.setProviders(acc, ids + credential.provider)
        AuthResult(this)
    }

    fun unlink(providerId: String): Task<AuthResult> = edit { _, acc ->
        val ids = Accounts.providers(acc)
        if (providerId !in ids) throw FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "User was not linked to an account with the given provider.")
        if (providerId == PhoneAuthProvider.PROVIDER_ID) acc.remove("phone")
        Accounts.setProviders(acc, ids - providerId)
        AuthResult(this)
    }

    /** Succeeds when [credential] proves this same account. */
    fun reauthenticate(credential: AuthCredential): Task<Void?> = edit { db, _ ->
        val other = FirebaseAuth.getInstance().check(db, credential)
        if (other.optString("uid") != uid) throw FirebaseAuthException("ERROR_USER_MISMATCH", "The credential is for another account.")
        null
    }

    /** Deletes the account and ends its session. */
    fun delete(): Task<Void?> = edit<Void?> { db, _ ->
        Accounts.remove(db, uid)
        // No recent-sign-in check is made before the account is removed. The service fails a
        // delete with ERROR_REQUIRES_RECENT_LOGIN when the last sign-in is too old.
        if (db.optString("current") == uid) db.remove("current")
        null
    }.also { if (it.isSuccessful) FirebaseAuth.getInstance().setCurrent(null) }

    /**
     * forceRefresh is ignored and a new token is made on every call, whereas the library hands
     * back its cached token unless that token is near expiry or a refresh is forced.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = edit { _, acc ->
        GetTokenResult(FirebaseAuth.getInstance().token(uid, acc.optString("email")))
    }
}
