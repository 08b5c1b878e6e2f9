/*
 * Persists the user identifier, user properties, settings and property JSON in one
 * SharedPreferences file named analytics. Each access reads it fresh through SdkContext.context,
 * so nothing is cached in memory and every call needs setup to have set the context first. Writes
 * use apply, which updates memory at once and writes to disk in the background.
 */
package recorder.sdk.core.internal.util

import analytics.event.annotations.EventTrackingMode
import android.content.Context
import android.content.SharedPreferences
import core.SdkContext
import org.json.JSONObject

/**
 * Kept in the host's SharedPreferences, so it outlives a restart.
 */
internal object LocalStorage {

    /**
     * A getter rather than a stored value, so each access looks up the preferences through the
     * current context.
     */
    private val preferences: SharedPreferences
        get() = SdkContext.context.getSharedPreferences("analytics", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, because putString with a null value acts as remove.
     */
    var userIdentifier: String?
        get() = preferences.getString("userIdentifier", null)
        set(value) = save("userIdentifier", value)

    var isUserPropertiesDirty: Boolean
        get() = preferences.getBoolean("isUserPropertiesDirty", false)
        set(value) = preferences.edit().putBoolean("isUserPropertiesDirty", value).apply()

    /**
     * Each read parses a fresh JSONObject, so changes to a returned object are not saved until the
     * object is assigned back.
     */
    var immutableUserProperties: JSONObject?
        get() = preferences.getString("immutableUserProperties", null)?.let { JSONObject(it) }
        set(value) = save("immutableUserProperties", value?.toString())

    var mutableUserProperties: JSONObject?
        get() = preferences.getString("mutableUserProperties", null)?.let { JSONObject(it) }
        set(value) = save("mutableUserProperties", value?.toString())

    /**
     * setup stores the settings here. A stored value missing any of the four keys makes this
     * getter throw JSONException.
     */
    var sessionConfig: SessionConfig?
        get() = preferences.getString("sessionConfig", null)?.let { SessionConfig.fromJson(JSONObject(it)) }
        set(value) = save("sessionConfig", value?.toJson()?.toString())

    fun loadGlobalJson(): String? = preferences.getString(GLOBAL_PROPERTIES, null)

    fun saveGlobalJson(json: String) = save(GLOBAL_PROPERTIES, json)

    fun loadSessionJson(): String? = preferences.getString(SESSION_PROPERTIES, null)

    fun saveSessionJson(json: String) = save(SESSION_PROPERTIES, json)

    /**
     * With no stored settings, every category counts as tracked.
     */
    fun trackingMask(): Int = sessionConfig?.trackingMask ?: EventTrackingMode.FULL_TRACKING.code

    /**
     * Clears the global and the session properties.
     */
    fun clearAll() {
        // Leaves the identifier, the user properties and the settings in place.
        preferences.edit().remove(GLOBAL_PROPERTIES).remove(SESSION_PROPERTIES).apply()
    }

    private fun save(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    private const val GLOBAL_PROPERTIES = "globalProperties"
    private const val SESSION_PROPERTIES = "sessionProperties"
}
