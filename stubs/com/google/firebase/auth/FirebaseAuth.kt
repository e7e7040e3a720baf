// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served): a sign-in service
// that keeps its accounts on the device (see Accounts). It creates accounts and signs in with email
// and password, records verification and password-reset mails and SMS codes in its outbox, signs
// out and issues ID tokens. Google credentials can't be checked here and are refused.
// Only the members that the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** A failed sign-in call; [errorCode] is one of the service's "ERROR_…" codes. */
class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** What a sign-in, create or link call gives back. */
class AuthResult internal constructor(val user: FirebaseUser?)

/** An ID token: `standin.<base64url JSON {sub, email, iat, exp}>`, read by the local stand-in server. */
class GetTokenResult internal constructor(val token: String?)

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** The signed-in user, or null; a deleted account reads as signed out. */
    val currentUser: FirebaseUser?
        get() = synchronized(StandIn.lock) {
            val db = Accounts.load()
            Accounts.byUid(db, db.optString("current", ""))?.let { FirebaseUser(it.getString("uid")) }
        }

    /** Registers [l]; like the service, it is told the current state once right away (on the main thread). */
    fun addAuthStateListener(l: AuthStateListener) {
        listeners.add(l)
        StandIn.main.post { l.onAuthStateChanged(this) }
    }

    private fun changed() {
        for (l in listeners) StandIn.main.post { l.onAuthStateChanged(this) }
    }

    internal fun setCurrent(uid: String?) {
        val db = Accounts.load()
        if (uid == null) db.remove("current") else db.put("current", uid)
        Accounts.save(db)
        changed()
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = StandIn.task {
        val db = Accounts.load()
        checkEmail(email)
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        if (Accounts.byEmail(db, email) != null) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        val acc = JSONObject().put("uid", Accounts.newId(28)).put("email", Accounts.norm(email))
            .put("verified", false).put("created", System.currentTimeMillis())
        Accounts.setPassword(acc, password)
        Accounts.setProviders(acc, listOf(EmailAuthProvider.PROVIDER_ID))
        Accounts.list(db, "accounts").put(acc)
        Accounts.save(db)
        setCurrent(acc.getString("uid"))
        AuthResult(FirebaseUser(acc.getString("uid")))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = StandIn.task {
        val acc = check(Accounts.load(), credential)
        setCurrent(acc.getString("uid"))
        AuthResult(FirebaseUser(acc.getString("uid")))
    }

    /** Records a reset mail for an existing account; an unknown address fails as the service does. */
    fun sendPasswordResetEmail(email: String): Task<Void?> = StandIn.task {
        val db = Accounts.load()
        checkEmail(email)
        Accounts.byEmail(db, email) ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        Accounts.send(db, "reset_password", Accounts.norm(email), Accounts.newId(24))
        Accounts.save(db)
        null
    }

    fun signOut() = synchronized(StandIn.lock) { setCurrent(null) }

    /** The account a credential proves, or the service's error for it. */
    internal fun check(db: JSONObject, credential: AuthCredential): JSONObject = when (credential) {
        is EmailAuthCredential -> {
            // Only email credentials are checked here: a phone credential, which the library's
            // signInWithCredential accepts, falls to the ERROR_INVALID_CREDENTIAL branch below,
            // just as a Google one does.
            checkEmail(credential.email)
            val acc = Accounts.byEmail(db, credential.email)
                ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            if (!Accounts.passwordMatches(acc, credential.password))
                throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid.")
            acc
        }
        else -> throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
            "This device's sign-in stand-in cannot check ${credential.provider} credentials.")
    }

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email.trim()))
            throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    internal fun token(uid: String, email: String): String {
        val now = System.currentTimeMillis() / 1000
        val body = JSONObject().put("sub", uid).put("email", email).put("iat", now).put("exp", now + 3600)
        // The service issues signed JWTs of three dot-separated parts, while this token carries an
        // unsigned payload after "standin.". The iat and exp claims are in seconds and give the
        // same one-hour lifetime as the service's tokens.
        return "standin." + Base64.getUrlEncoder().withoutPadding().encodeToString(body.toString().toByteArray())
    }

    companion object {
        private val instance = FirebaseAuth()

        /** The one instance; fails outside an app process, as an uninitialised Firebase does. */
        @JvmStatic
        fun getInstance(): FirebaseAuth {
            StandIn.dir("auth")
            return instance
        }
    }
}
