/*
 * The body of one upload, {"events": [...]}, with each event written by its own toJson in list
 * order.
 */
package recorder.sdk.core.internal.api.model

import analytics.event.model.Event
import app.json.JsonSerializable
import app.util.json.JsonArrays
import org.json.JSONObject

/**
 * The body of one upload.
 */
internal class EventsBatch(private val events: List<Event>) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().put("events", JsonArrays.toJsonArray(events))
}
