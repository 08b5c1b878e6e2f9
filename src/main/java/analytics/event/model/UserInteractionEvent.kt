/*
 * Turns an interaction with a view on a screen into an Event typed "interaction", with the screen
 * name set and the view's name added as an element.
 */
package analytics.event.model

import app.touch.event.InteractionTarget
import org.json.JSONObject

internal class UserInteractionEvent(
    screenName: String,
    target: InteractionTarget,
    properties: JSONObject?
) : Event(USER_INTERACTION_EVENT_NAME, properties) {

    companion object {
        const val USER_INTERACTION_EVENT_NAME = "UserInteraction"
    }

    init {
        type = "interaction"
        this.screenName = screenName
        elements.add(target.viewName)
    }
}
