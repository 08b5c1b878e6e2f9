/*
 * Builds an Event of type "identified" that carries an id supplied by the caller.
 */
package analytics.event.model

import org.json.JSONObject

internal class IdentifiedEvent(
    name: String,
    id: String,
    properties: JSONObject?
) : Event(name, properties) {

    /**
     * The caller's id replaces the generated one.
     */
    init {
        type = "identified"
        this.id = id
    }
}
