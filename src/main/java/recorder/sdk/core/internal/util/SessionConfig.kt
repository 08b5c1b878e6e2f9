/*
 * Holds the library settings and round-trips them through JSON, so LocalStorage can keep them as a
 * string. toJson writes all four fields. The SessionConfigParser companion reads them back without
 * applying the constructor defaults, so every key must be present in stored JSON.
 */
package recorder.sdk.core.internal.util

import analytics.event.annotations.EventTrackingMode
import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

/**
 * The settings that setup stores. [baseUrl] points the library at its analytics server; [api]
 * allows the calls to it (uploads and identify); [trackingMask] holds the tracked categories (see
 * EventTrackingMode); [sessionCaching] keeps a copy of the session's events for
 * getSessionCustomEvents.
 */
data class SessionConfig(
    val baseUrl: String,
    val api: Boolean = true,
    val trackingMask: Int = EventTrackingMode.FULL_TRACKING.code,
    val sessionCaching: Boolean = true
) : JsonSerializable {

    companion object SessionConfigParser : JsonDeserializer<SessionConfig> {

        /**
         * A missing key, or a value of the wrong kind, throws JSONException and fails the
         * LocalStorage read.
         */
        override fun fromJson(json: JSONObject): SessionConfig =
            SessionConfig(json.getString("baseUrl"), json.getBoolean("api"), json.getInt("trackingMask"), json.getBoolean("sessionCaching"))
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("baseUrl", baseUrl)
        json.put("api", api)
        json.put("trackingMask", trackingMask)
        json.put("sessionCaching", sessionCaching)
        return json
    }
}
