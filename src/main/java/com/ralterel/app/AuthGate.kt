package com.ralterel.app

/**
 * Who administers the app, decided by the signed-in email. The lists are set when the app is
 * deployed and are empty here, so no account is an admin or the owner until someone is named.
 */
object AuthGate {

    /** The owner's email addresses, lower case. */
    private val OWNER_EMAILS: Set<String> = emptySet()

    /** The admins' email addresses, lower case; the owner is an admin too. */
    private val ADMIN_EMAILS: Set<String> = emptySet()

    private fun norm(email: String?) = email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

    /** True when [email] is the owner's. A missing email is never the owner. */
    fun isOwner(email: String?): Boolean = norm(email)?.let { it in OWNER_EMAILS } == true

    /** True when [email] is an admin's or the owner's. A missing email is never an admin. */
    fun isAdmin(email: String?): Boolean = isOwner(email) || norm(email)?.let { it in ADMIN_EMAILS } == true
}
