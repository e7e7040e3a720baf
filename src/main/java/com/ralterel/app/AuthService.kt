package com.ralterel.app

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException

/**
 * The app's one door to the sign-in service: starts it with the application context, says
 * whether a session exists, signs out, and turns its failures into messages for the user.
 * Every call is safe before or without the service: it then reads as signed out.
 */
object AuthService {

    /** The generic message the screens also use for a missing auth instance. */
    private const val GENERIC = "Something went wrong. Please try again."

    /** Starts the services with the application context; a repeat call keeps the started app. */
    fun ensureInit(ctx: Context) {
        // A failure leaves authOrNull() null, so every caller reads as signed out.
        runCatching { FirebaseApp.initializeApp(ctx.applicationContext) }
    }

    /** The auth instance, or null when the service can't be started. */
    fun authOrNull(): FirebaseAuth? = try {
        FirebaseAuth.getInstance()
    } catch (e: Exception) {
        null
    }

    /** True when no account is signed in on this device. */
    fun needsSignIn(): Boolean = authOrNull()?.currentUser == null

    /** The signed-in account's email, or null when signed out or the account has none. */
    fun currentEmail(): String? = authOrNull()?.currentUser?.email?.takeIf { it.isNotBlank() }

    /** Ends the session; a failure is ignored, since there is then nothing to end. */
    fun signOut() {
        runCatching { authOrNull()?.signOut() }
    }

    /**
     * The OAuth client id for Google sign-in, from the `default_web_client_id` string that the
     * Google services configuration generates; empty when the app has none.
     */
    fun webClientId(ctx: Context): String {
        val id = ctx.resources.getIdentifier("default_web_client_id", "string", ctx.packageName)
        return if (id == 0) "" else ctx.getString(id)
    }

    /** The service's error code, from the first auth failure in the cause chain. */
    private fun codeOf(e: Throwable): String? =
        generateSequence(e) { it.cause }.filterIsInstance<FirebaseAuthException>().firstOrNull()?.errorCode

    /** A short message for a failed sign-in, create, reset or link call. */
    fun messageFor(e: Throwable): String {
        if (generateSequence(e) { it.cause }.any { it is ApiException })
            return "Google sign-in didn't complete. Try again, or use email and password."
        return when (codeOf(e)) {
            "ERROR_INVALID_EMAIL" -> "That email address doesn't look right."
            "ERROR_USER_NOT_FOUND", "ERROR_WRONG_PASSWORD", "ERROR_INVALID_CREDENTIAL" ->
                "The email or password is incorrect."
            "ERROR_EMAIL_ALREADY_IN_USE" -> "An account already exists for this email. Sign in instead."
            "ERROR_WEAK_PASSWORD" -> "Choose a password of at least 6 characters."
            "ERROR_USER_DISABLED" -> "This account has been disabled."
            "ERROR_TOO_MANY_REQUESTS" -> "Too many attempts. Please wait a moment and try again."
            "ERROR_NETWORK_REQUEST_FAILED" -> "No connection. Check your internet and try again."
            "ERROR_REQUIRES_RECENT_LOGIN" -> "Please sign in again, then retry."
            else -> GENERIC
        }
    }

    /** The diagnosis of a phone-auth failure ([PhoneVerifyRules.diagnose]) from its cause chain. */
    fun phoneDiag(e: Throwable): PhoneVerifyRules.Diag {
        val chain = generateSequence(e) { it.cause }.toList()
        return PhoneVerifyRules.diagnose(
            codeOf(e),
            chain.mapNotNull { it.message },
            chain.map { it.javaClass.simpleName },
        )
    }
}
