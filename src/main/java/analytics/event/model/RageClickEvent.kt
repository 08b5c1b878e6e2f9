/*
 * Turns a RageClick into an Event named RageClick and typed "rage_click", so repeated taps travel
 * with the other events.
 */
package analytics.event.model

import app.touch.event.RageClick
import org.json.JSONObject

internal class RageClickEvent(
    rageClick: RageClick,
    properties: JSONObject?
) : Event(RAGE_CLICK_EVENT_NAME, properties) {

    companion object {
        const val RAGE_CLICK_EVENT_NAME = "RageClick"
    }

    /**
     * The view is the event's element, the tap count its value, and the position goes to the
     * internal properties.
     */
    init {
        type = "rage_click"
        elements.add(rageClick.viewName)
        value = rageClick.count.toString()
        // When internalProperties is null the position is dropped. The floats are widened to
        // double because JSONObject has no float put.
        internalProperties?.put("x", rageClick.x.toDouble())?.put("y", rageClick.y.toDouble())
    }
}
