/*
 * Holds a keyboard event's type, view frame and timestamp, and converts it to and from a
 * JSONObject that uses the keys type, frame and time.
 */
package app.touch.event

import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class KeyboardEvent(
    var type: String,
    var viewFrame: ViewFrame,
    var time: Long = System.currentTimeMillis()
) : JsonSerializable {

    companion object KeyboardEventParser : JsonDeserializer<KeyboardEvent> {

        override fun fromJson(json: JSONObject): KeyboardEvent {
            val type = json.getString("type")
            // The frame is a nested object parsed by ViewFrame.fromJson, matching what toJson
            // writes under the same key.
            val frame = ViewFrame.fromJson(json.getJSONObject("frame"))
            // getLong throws JSONException if time is absent, so the default timestamp applies
            // only when constructing directly.
            val time = json.getLong("time")
            return KeyboardEvent(type, frame, time)
        }
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        json.put("frame", viewFrame.toJson())
        json.put("time", time)
        return json
    }
}
