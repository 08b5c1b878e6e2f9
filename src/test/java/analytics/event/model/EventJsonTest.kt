/*
 * Checks Event JSON parsing under Robolectric. One event of each kind is written, read back with
 * Event.fromJsonArray, and written again, and the two JSON texts must match. A second test expects
 * one bad entry to make the whole array throw. Each test calls setup first.
 */
package analytics.event.model

import app.touch.event.InteractionTarget
import app.touch.event.RageClick
import core.SdkContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recorder.sdk.core.internal.data.model.SerializableEvent
import recorder.sdk.core.internal.util.SessionConfig

@RunWith(RobolectricTestRunner::class)
class EventJsonTest {

    @Test
    fun everyEventKindRoundTrips() {
        // Sets up the context and the session before any event is built; no request is sent in
        // these tests.
        SdkContext.setup(RuntimeEnvironment.getApplication(), SessionConfig("http://127.0.0.1:9"))
        val properties = JSONObject().put("plan", "pro")
        val events = listOf(
            Event("plain", properties),
            CustomEvent("timed", 1500, properties, "cancelled"),
            AnrEvent("trace", properties),
            IdentifiedEvent("login", "id-7", properties),
            PayloadEvent(SerializableEvent("order", JSONObject()), properties),
            RageClickEvent(RageClick("buy", 1f, 2f, 5), properties),
            UserInteractionEvent("cart", InteractionTarget("checkout"), properties),
            ScreenEvent("home", "settings", 300, "url_exit", properties)
        )

        // A null screenName or value comes back as "".
        events.forEach { it.screenName = it.screenName ?: ""; it.value = it.value ?: "" }

        // Round-trips the events through toJson and fromJsonArray.
        val parsed = Event.fromJsonArray(JSONArray(events.map { it.toJson() }))

        // Comparing the JSON text checks every field and the order of the events in one assertion.
        assertEquals(events.map { it.toJson().toString() }, parsed.map { it!!.toJson().toString() })
    }

    @Test(expected = JSONException::class)
    fun aMalformedEntryMakesTheWholeArrayThrow() {
        SdkContext.setup(RuntimeEnvironment.getApplication(), SessionConfig("http://127.0.0.1:9"))
        // The second entry has a name but no id, and fromJsonArray throws rather than skipping it.
        Event.fromJsonArray(JSONArray().put(Event("ok", null).toJson()).put(JSONObject().put("name", "no id")))
    }
}
