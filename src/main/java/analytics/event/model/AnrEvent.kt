/*
 * Represents an application-not-responding report as an error-typed event whose value holds the
 * supplied trace text.
 */
package analytics.event.model

import org.json.JSONObject

internal class AnrEvent(
    startTrace: String,
    properties: JSONObject?
) : Event(ANR_EVENT_NAME, properties) {

    companion object {
        const val ANR_EVENT_NAME = "ApplicationNotResponding"
    }

    init {
        type = "error"
        value = startTrace
    }
}
