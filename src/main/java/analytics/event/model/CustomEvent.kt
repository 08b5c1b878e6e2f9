/*
 * Creates a custom-typed event that also carries a caller-given duration and a value, which is
 * empty unless supplied.
 */
package analytics.event.model

import org.json.JSONObject

internal class CustomEvent(
        name: String,
        duration: Long,
        properties: JSONObject?,
        value: String = ""
) : Event(name, properties) {

    init {
        type = "custom"
        this.duration = duration
        this.value = value
    }

}
