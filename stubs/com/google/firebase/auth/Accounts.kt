// Stand-in for the Firebase Auth service's account database (no counterpart in the SDK): the
// accounts, the session and the outbox of mails and SMS codes that the sign-in stand-in sends,
// kept on the device in files/standin/auth/accounts.json. There are no built-in accounts.
package com.google.firebase.auth

import com.google.firebase.StandIn
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal object Accounts {

    private val random = SecureRandom()

    private fun file() = File(StandIn.dir("auth"), "accounts.json")

    /** The whole database; an absent or unreadable file is an empty one. */
    fun load(): JSONObject = runCatching { JSONObject(file().readText()) }.getOrNull() ?: JSONObject()

    fun save(db: JSONObject) {
        val f = file()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(db.toString())
        tmp.renameTo(f)
    }

    fun list(db: JSONObject, key: String): JSONArray =
        db.optJSONArray(key) ?: JSONArray().also { db.put(key, it) }

    fun accounts(db: JSONObject): List<JSONObject> {
        val a = list(db, "accounts")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    fun byUid(db: JSONObject, uid: String?) = accounts(db).firstOrNull { it.optString("uid") == uid }
    fun byEmail(db: JSONObject, email: String) = accounts(db).firstOrNull { it.optString("email") == norm(email) }
    fun byPhone(db: JSONObject, phone: String) = accounts(db).firstOrNull { it.optString("phone") == phone }

    fun remove(db: JSONObject, uid: String) {
        val a = list(db, "accounts")
        for (i in a.length() - 1 downTo 0) if (a.getJSONObject(i).optString("uid") == uid) a.remove(i)
    }

    fun norm(email: String) = email.trim().lowercase()

    fun newId(len: Int): String {
        val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..len).map { abc[random.nextInt(abc.length)] }.joinToString("")
    }

    fun providers(acc: JSONObject): List<String> {
        val p = acc.optJSONArray("providers") ?: return emptyList()
        return (0 until p.length()).map { p.getString(it) }
    }

    fun setProviders(acc: JSONObject, ids: List<String>) { acc.put("providers", JSONArray(ids.distinct())) }

    /** Salted PBKDF2 of the password; the password itself is never stored. */
    fun hash(password: String, salt: String): String {
        // PBKDF2 with SHA-1 here, while the Firebase Auth service stores passwords with its own
        // scrypt variant, so hashes from one cannot be checked by the other.
        val spec = PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return Base64.getEncoder().encodeToString(key)
    }

    fun setPassword(acc: JSONObject, password: String) {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val s = Base64.getEncoder().encodeToString(salt)
        acc.put("salt", s).put("hash", hash(password, s))
    }

    fun passwordMatches(acc: JSONObject, password: String): Boolean =
        acc.has("hash") && hash(password, acc.getString("salt")) == acc.getString("hash")

    /** Records one sent mail or SMS: [kind] verify_email, reset_password or sms. */
    fun send(db: JSONObject, kind: String, to: String, code: String) {
        // Unlike Firebase Auth, nothing leaves the device; the code is only appended to the outbox
        // list in the database.
        list(db, "outbox").put(JSONObject().put("kind", kind).put("to", to).put("code", code)
            .put("at", System.currentTimeMillis()))
    }
}
