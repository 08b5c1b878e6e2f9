/*
 * Builds screen-transition events that are always named "Screen", with helpers that turn a view
 * type into JSON and a view state into an event type.
 */
package analytics.event.model

import core.SdkContext
import analytics.video.model.annotation.ViewState
import analytics.video.model.annotation.ViewType
import org.json.JSONException
import org.json.JSONObject

internal class ScreenEvent(
    id: String,
    screenName: String,
    duration: Long,
    type: String,
    properties: JSONObject?
) : Event("Screen", properties) {

    companion object {

        fun generateViewTypeJson(
            viewType: ViewType
        ) : JSONObject {
            return JSONObject().apply {
                // A failing put leaves the returned object empty instead of throwing.
                try {
                    put("type", viewType.code)
                } catch (e: JSONException) {
                    // Do nothing
                }
            }
        }

        fun viewStateToEventType(
            viewState: ViewState
        ): String {
            // START maps to "url", and every other state maps to "url_exit".
            return if (viewState == ViewState.START) "url" else "url_exit"
        }
    }

    /**
     * Runs after the base constructor, so its generated id and time are overwritten. Here a
     * session start of 0 is not special-cased, so time then equals the current epoch milliseconds.
     */
    init {
        this.type = type
        this.id = id
        this.screenName = screenName
        this.time = System.currentTimeMillis() - SdkContext.sessionManager.sessionStartTime
        this.duration = duration
    }
}
