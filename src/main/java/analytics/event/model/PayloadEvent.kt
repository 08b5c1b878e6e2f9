/*
 * Wraps a SerializableEvent as an Event of type "payload"; only its name reaches the Event.
 */
package analytics.event.model

import recorder.sdk.core.internal.data.model.SerializableEvent
import org.json.JSONObject

internal class PayloadEvent(
    serializableEvent: SerializableEvent,
    properties: JSONObject?
) : Event(serializableEvent.name, properties) {

    init {
        type = "payload"
    }
}
