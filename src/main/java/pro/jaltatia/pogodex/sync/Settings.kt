/*
 * Keeps the syncer's settings in the app's private "pogodex" shared preferences: each getter reads
 * its key every time, and each setter writes it asynchronously with apply().
 */
package pro.jaltatia.pogodex.sync

import android.content.Context

/** Réglages persistés du synchroniseur. */
class Settings(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("pogodex", Context.MODE_PRIVATE)

    /**
     * An unset or empty value falls back to the built-in default. Trailing slashes are stripped on
     * read, so "a.org/" returns "a.org".
     */
    var apiBase: String
        get() = prefs.getString(KEY_API_BASE, null).orEmpty().ifEmpty { "https://pogodex.example" }.trimEnd('/')
        set(value) = prefs.edit().putString(KEY_API_BASE, value.trim()).apply()

    /**
     * Zero means no sync has been recorded yet.
     */
    var lastSyncAt: Long
        get() = prefs.getLong(KEY_LAST_SYNC_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC_AT, value).apply()

    /**
     * Defaults to true until set.
     */
    var wifiOnly: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, true)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY, value).apply()

    /**
     * Setting null reads back as null.
     */
    var lastError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)
        set(value) = prefs.edit().putString(KEY_LAST_ERROR, value).apply()

    var lastIntro: String?
        get() = prefs.getString(KEY_LAST_INTRO, null)
        set(value) = prefs.edit().putString(KEY_LAST_INTRO, value).apply()

    private companion object {
        const val KEY_API_BASE = "api_base"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
        const val KEY_WIFI_ONLY = "wifi_only"
        const val KEY_LAST_ERROR = "last_sync_error"
        const val KEY_LAST_INTRO = "last_intro"
    }
}
