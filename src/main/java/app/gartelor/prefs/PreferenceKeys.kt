/*
 * Declares typed DataStore keys that carry their own defaults, and reads and writes them, so a key
 * that was never stored reads as its default.
 */
package app.gartelor.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** A preference with the value read when it is not stored. */
internal class PreferenceKey<T>(val key: Preferences.Key<T>, val default: T)

internal object PreferenceKeys {
    val accountId = PreferenceKey(stringPreferencesKey("account_id"), "")
    val lastAccountId = PreferenceKey(stringPreferencesKey("notifications_last_account_id"), "")
    val cursor = PreferenceKey(stringPreferencesKey("notifications_cursor"), "")
    /**
     * NotificationApi.list writes this key whenever a response carries an ETag header.
     */
    val eTag = PreferenceKey(stringPreferencesKey("notifications_etag"), "")
}

internal object PreferencesHelper {
    /**
     * Returns the key's default when the key is absent from prefs.
     */
    fun <T> get(prefs: Preferences, key: PreferenceKey<T>): T = prefs[key.key] ?: key.default

    /**
     * Needs MutablePreferences, which exists only inside a DataStore edit block.
     */
    fun <T> set(prefs: MutablePreferences, key: PreferenceKey<T>, value: T) {
        prefs[key.key] = value
    }
}
