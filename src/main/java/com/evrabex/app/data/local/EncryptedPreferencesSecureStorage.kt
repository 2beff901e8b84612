/*
 * Keeps session tokens and the selected organization in one encrypted preferences file behind
 * SecureStorage. The master key is built first because creating the encrypted preferences needs
 * it; after that each getter is a plain lookup that returns null for an absent key, and each
 * writer batches its changes into one editor committed in the background with apply. Both
 * organization writers remove all four active_org keys when given a null id, and clear wipes
 * tokens and organization together.
 */
package com.evrabex.app.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Secure token storage leveraging Jetpack Security's EncryptedSharedPreferences.
 * Uses AES256-SIV for key encryption and AES256-GCM for value encryption.
 */
class EncryptedPreferencesSecureStorage(context: Context) : SecureStorage {

    /**
     * Declared before sharedPreferences because property initializers run in order and create()
     * below reads it.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "evrabex_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * All three values go into one edit, so in memory the access token, refresh token and session
     * id change together; apply writes to disk asynchronously.
     */
    override fun saveTokens(accessToken: String, refreshToken: String, sessionId: String) {
        sharedPreferences.edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putString("session_id", sessionId)
            .apply()
    }

    override fun getAccessToken(): String? = sharedPreferences.getString("access_token", null)

    override fun getRefreshToken(): String? = sharedPreferences.getString("refresh_token", null)

    override fun getSessionId(): String? = sharedPreferences.getString("session_id", null)

    /**
     * A non-null id overwrites only active_org_id and leaves any stored name, slug and role as
     * they were; null removes all four organization keys.
     */
    override fun saveActiveOrganizationId(orgId: String?) {
        if (orgId == null) {
            sharedPreferences.edit()
                .remove("active_org_id")
                .remove("active_org_name")
                .remove("active_org_slug")
                .remove("active_org_role")
                .apply()
        } else {
            sharedPreferences.edit()
                .putString("active_org_id", orgId)
                .apply()
        }
    }

    override fun getActiveOrganizationId(): String? = sharedPreferences.getString("active_org_id", null)

    /**
     * Here each null field removes its own key instead of keeping the old value. Example:
     * saveActiveOrganization("o1", "Shop", null, null) leaves only active_org_id and
     * active_org_name set.
     */
    override fun saveActiveOrganization(orgId: String?, name: String?, slug: String?, roleName: String?) {
        val editor = sharedPreferences.edit()
        if (orgId == null) {
            editor.remove("active_org_id")
                .remove("active_org_name")
                .remove("active_org_slug")
                .remove("active_org_role")
        } else {
            editor.putString("active_org_id", orgId)
            if (name != null) editor.putString("active_org_name", name) else editor.remove("active_org_name")
            if (slug != null) editor.putString("active_org_slug", slug) else editor.remove("active_org_slug")
            if (roleName != null) editor.putString("active_org_role", roleName) else editor.remove("active_org_role")
        }
        editor.apply()
    }

    override fun getActiveOrganizationName(): String? = sharedPreferences.getString("active_org_name", null)

    override fun getActiveOrganizationSlug(): String? = sharedPreferences.getString("active_org_slug", null)

    override fun getActiveOrganizationRole(): String? = sharedPreferences.getString("active_org_role", null)

    /**
     * Removes every key in the file, tokens and organization alike.
     */
    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }
}
