/*
 * Drives the library the way a host app would, inside a Robolectric test. It sets up the library
 * against the server named by the "server" system property. It then records a custom event, a
 * timed event and a navigation, and flushes them through TrackingHandler. Next it sets a user
 * identifier and user properties. Uploads run on the library's own threads, so it advances the
 * main looper and sleeps before fetching, by GET, what the server received at the events and
 * identify paths.
 */
package example

import analytics.identify.IdentificationManager
import analytics.identify.UserProperties
import analytics.tracking.events.TrackingHandler
import analytics.video.model.annotation.ViewState
import analytics.video.model.annotation.ViewType
import core.SdkContext
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import recorder.sdk.core.internal.util.SessionConfig
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The example: the host's part, under Robolectric. Run it as the README says, with the stub server
 * at -Dserver.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Falls back to a local stub on port 8099 when -Dserver is not given.
        val server = System.getProperty("server", "http://127.0.0.1:8099")
        SdkContext.setup(RuntimeEnvironment.getApplication(), SessionConfig(server))
        // Read after setup, because SessionHandler takes the name from the session that setup
        // starts; before setup it is empty.
        val sessionName = SdkContext.sessionManager.sessionName

        val tracking = TrackingHandler()
        tracking.trackCustomEvent("purchase", JSONObject().put("item", "book"))
        // The !! fails the run if no handle comes back.
        val checkout = tracking.startTimedCustomEvent("checkout")!!
        Thread.sleep(100)
        tracking.stopTimedCustomEvent(checkout)
        tracking.trackNavigation("home", "settings", 1200, ViewType.ACTIVITY, ViewState.START, true)
        tracking.flush(true, false, sessionName)

        val identification = IdentificationManager()
        identification.setUserIdentifier("user-42")
        identification.setUserProperties(UserProperties().put("plan", "pro").put("country", "CZ", immutable = true))
        // Advances the main looper by 800 ms. IdentificationManagerTest shows identify requests go
        // out 750 ms after the last call, so this lets the posted send run.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)

        // The library sends on its own threads.
        Thread.sleep(2000)
        // The events path uses record order 0, the order that setup gives the one session it
        // starts.
        for (path in listOf("/sessions/$sessionName/0/events", "/identify")) {
            println("The server received at $path: " + URL(server + path).readText())
        }
    }
}
