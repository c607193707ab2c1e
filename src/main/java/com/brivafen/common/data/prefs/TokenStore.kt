/*
 * Keeps the signed-in session and the chosen server address in one private SharedPreferences file.
 * Writes go through apply, and every getter reads synchronously, so once warmUp has loaded the
 * file no getter waits on disk. clearSession drops the three session keys together, while the
 * address key lives on under its own name.
 */
package com.brivafen.common.data.prefs

import android.content.Context
import com.brivafen.common.data.remote.dto.UserDto
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Session (token, user, parent lock hash) and the server address, kept across restarts. */
class TokenStore(context: Context, private val gson: Gson) {

    private val prefs = context.getSharedPreferences("brivafen_session", Context.MODE_PRIVATE)

    /** Loads the file off the main thread, so the reads that follow are served from memory. */
    suspend fun warmUp() {
        // Reading prefs.all blocks until the file is parsed; the returned map itself is thrown
        // away.
        withContext(Dispatchers.IO) { prefs.all }
    }

    fun currentToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * Stored JSON that Gson cannot parse yields null, the same as having no stored user at all.
     */
    fun currentUser(): UserDto? = prefs.getString(KEY_USER, null)
        ?.let { runCatching { gson.fromJson(it, UserDto::class.java) }.getOrNull() }

    fun saveSession(token: String, user: UserDto) {
        // One editor writes both keys, so the token and the user are changed together; apply
        // writes to disk later, but readers see the new values at once.
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun parentLockHash(): String? = prefs.getString(KEY_LOCK_HASH, null)

    fun saveParentLockHash(hash: String) {
        prefs.edit().putString(KEY_LOCK_HASH, hash).apply()
    }

    /** Signs out; the server address is a device setting and stays. */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).remove(KEY_LOCK_HASH).apply()
    }

    fun currentBaseUrl(): String {
        val stored = prefs.getString(KEY_BASE_URL, null)?.trim().orEmpty()
        // Retrofit needs a trailing slash; an address it cannot parse would break every rebuild,
        // so that falls back to the default.
        val url = if (stored.endsWith("/")) stored else "$stored/"
        // Example: a stored value without a trailing slash gets one appended; nothing stored gives
        // just "/", which does not parse, so the default is returned.
        return if (url.toHttpUrlOrNull() != null) url else DEFAULT_BASE_URL
    }

    fun saveBaseUrl(url: String) {
        // Stored unvalidated; currentBaseUrl checks the value on every read instead.
        prefs.edit().putString(KEY_BASE_URL, url.trim()).apply()
    }

    private companion object {
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user"
        const val KEY_LOCK_HASH = "parent_lock_hash"
        const val KEY_BASE_URL = "base_url"
    }
}
