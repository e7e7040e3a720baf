/*
 * Keeps one token under a single key, reading and writing it through a lazily opened encrypted
 * preferences file when that opens, and through the plain preferences file otherwise. Both get and
 * set first call migrate, which copies a non-blank plain value into the encrypted file when that
 * file has none. encPrefs caches its outcome in two volatile fields behind a double-checked lock,
 * so the open is attempted at most once per process. Values are trimmed, and a blank result reads
 * as null.
 */
package com.ralterel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Replicate API token 存储。
 *
 * 用 Jetpack Security 的 EncryptedSharedPreferences（AES256-GCM）加密落盘，
 * 避免以明文 XML 存放敏感密钥（此前放在普通的 "safety_observer" SharedPreferences 里）。
 * 加密文件独立命名为 "safety_observer_secrets"，不与其它偏好混用。
 *
 * 兼容旧版本：老版本把 token 明文存在 "safety_observer" 里的 "replicate_token" 键。
 * 这里在第一次读写时一次性迁移到加密存储并从明文侧删除。
 *
 * 容错：创建主密钥/打开加密偏好失败时，
 * 降级到明文 SharedPreferences，token 仍可用，且整个过程不会把应用拖崩。
 */
object TokenStore {

    private const val ENC_FILE = "safety_observer_secrets"

    private const val PLAIN_PREFS = "safety_observer"
    private const val KEY = "replicate_token"

    /**
     * Cached encrypted preferences; once set, every later call returns it on the fast path without
     * taking the lock.
     */
    @Volatile private var enc: SharedPreferences? = null
    /**
     * Once true, encPrefs returns null from then on, so get, set and usingPlaintextFallback all
     * stay on the plain file.
     */
    @Volatile private var encFailed = false

    /** 惰性创建加密偏好。失败返回 null（并记下，后续不再重试以免重复抛异常）。 */
    private fun encPrefs(ctx: Context): SharedPreferences? {
        // Checked outside the lock first; the volatile fields make a value published by another
        // thread visible here.
        enc?.let { return it }
        if (encFailed) return null
        synchronized(this) {
            // Checked again inside the lock, because another thread may have finished the open
            // while this one was waiting.
            enc?.let { return it }
            if (encFailed) return null
            // Throwable（含 Error）一律吞掉。
            val created = runCatching {
                val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                EncryptedSharedPreferences.create(
                    ENC_FILE,
                    masterKey,
                    ctx.applicationContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }.getOrNull()
            if (created == null) {
                encFailed = true
            } else {
                enc = created
            }
            return created
        }
    }

    private fun plain(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)

    /**
     * 把旧版明文 token 迁入加密存储（只做一次，且确认写入成功后才从明文侧删除）。
     * 加密存储不可用时什么都不做，留在明文里。
     */
    private fun migrate(ctx: Context) {
        val e = encPrefs(ctx) ?: return
        // An existing encrypted entry wins, so a plain value is never copied over it, even if the
        // two differ.
        if (e.contains(KEY)) return
        // A plain value that is missing, or blank after trimming, is not migrated.
        val old = plain(ctx).getString(KEY, null)?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // commit() 同步提交；只有真正写入密文成功，才删除明文副本，防止两不着。
        if (e.edit().putString(KEY, old).commit()) {
            plain(ctx).edit().remove(KEY).apply()
        }
    }

    /** 读取 token；未设置或为空返回 null。 */
    fun get(ctx: Context): String? {
        migrate(ctx)
        val e = encPrefs(ctx)
        // When the encrypted file is open, only it is read; the plain file is used only in the
        // fallback case.
        val raw = if (e != null) e.getString(KEY, null) else plain(ctx).getString(KEY, null)
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * 仅当加密存储不可用（已降级到明文）且确实存有 token 时为 true。
     */
    fun usingPlaintextFallback(ctx: Context): Boolean =
        encPrefs(ctx) == null && !plain(ctx).getString(KEY, null).isNullOrBlank()

    /** 保存 token；传空串 / null 视为清除。 */
    fun set(ctx: Context, value: String?) {
        // Null, empty and whitespace-only input all become an empty string, which removes the key
        // instead of storing it; for example, "  abc " is stored as "abc".
        val v = value?.trim().orEmpty()
        migrate(ctx)
        val e = encPrefs(ctx)
        if (e != null) {
            e.edit().let { if (v.isEmpty()) it.remove(KEY) else it.putString(KEY, v) }.apply()
            // 写入/清除密文后，顺手清掉可能残留的明文副本。
            if (plain(ctx).contains(KEY)) plain(ctx).edit().remove(KEY).apply()
        } else {
            // 加密不可用：降级明文，至少功能可用；下次加密存储可用时会迁入密文。
            plain(ctx).edit().let { if (v.isEmpty()) it.remove(KEY) else it.putString(KEY, v) }.apply()
        }
    }
}
