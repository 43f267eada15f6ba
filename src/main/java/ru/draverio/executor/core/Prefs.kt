/*
 * Keeps the login session (token, expiry and email) and two UI preferences in a SharedPreferences
 * file encrypted with a keystore master key. If the encrypted store cannot be created, a plain
 * private file under another name is used instead. Values saved in one store are not visible from
 * the other. Every write goes through apply(), so it is asynchronous and its failures are not
 * reported.
 */
package ru.draverio.executor.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** Secure settings store (keystore-backed). */
class Prefs(context: Context) {
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "draverio_secure",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        context.getSharedPreferences("draverio_fallback", Context.MODE_PRIVATE)
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    var expiresAt: String?
        get() = prefs.getString("expiresAt", null)
        set(v) { prefs.edit().putString("expiresAt", v).apply() }

    var email: String?
        get() = prefs.getString("email", null)
        set(v) { prefs.edit().putString("email", v).apply() }

    /**
     * Reads as true when the key has never been written.
     */
    var autoNext: Boolean
        get() = prefs.getBoolean("autoNext", true)
        set(v) { prefs.edit().putBoolean("autoNext", v).apply() }

    // Explicit UI language override.
    var lang: String?
        get() = prefs.getString("lang", null)
        set(v) { prefs.edit().putString("lang", v).apply() }

    /**
     * Removes all three session keys in one edit so they disappear together.
     */
    fun clearAuth() {
        prefs.edit().remove("token").remove("expiresAt").remove("email").apply()
    }

    /**
     * Writes the three keys in one edit. A null expiry or email is stored as null and reads back
     * as null.
     */
    fun saveAuth(token: String, expiresAt: String?, email: String?) {
        prefs.edit()
            .putString("token", token)
            .putString("expiresAt", expiresAt)
            .putString("email", email)
            .apply()
    }
}
