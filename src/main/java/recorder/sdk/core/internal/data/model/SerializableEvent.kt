/*
 * Pairs an event name with the caller's data object. toJson returns that same object, so later
 * changes to it show in the output.
 */
package recorder.sdk.core.internal.data.model

import app.json.JsonSerializable
import org.json.JSONObject

/**
 * A named event with the data that a caller hands to trackSerializableEvent.
 */
class SerializableEvent(val name: String, private val data: JSONObject) : JsonSerializable {

    override fun toJson(): JSONObject = data
}
