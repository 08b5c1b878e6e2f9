/*
 * Robolectric tests of how TrackingHandler flushes events to a TestServer. Each test builds a
 * handler on an SdkContext config pointing at the server, tracks events, flushes or passes the
 * pending limit, and reads the requests the server received. Uploads and file deletion may finish
 * after the call returns, so the tests wait with server.next and waitUntil before checking the
 * session folder.
 */
package recorder.sdk.core.internal.api.handlers

import analytics.TestServer
import analytics.event.model.Event
import analytics.tracking.events.TrackingHandler
import analytics.waitUntil
import core.SdkContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recorder.sdk.core.internal.util.EventFileStore
import recorder.sdk.core.internal.util.SessionConfig

@RunWith(RobolectricTestRunner::class)
class UploadApiHandlerTest {

    private val sessionName get() = SdkContext.sessionManager.sessionName

    private fun trackingHandler(server: TestServer): TrackingHandler {
        // Unlike TrackingHandlerTest, api is left at its default here, and the tests expect events
        // to reach the server.
        SdkContext.setup(RuntimeEnvironment.getApplication(), SessionConfig(server.url))
        return TrackingHandler()
    }

    @Test
    fun flushUploadsEveryRecordOrderFolderAndDeletesWhatWasUploaded() {
        TestServer().use { server ->
            val tracking = trackingHandler(server)
            tracking.trackCustomEvent("a")
            tracking.trackCustomEvent("b")
            // Writing a file for record order folder 1 directly checks that flush also uploads
            // folders it did not write itself.
            EventFileStore.saveEvents(EventFileStore.getEventsFile(true, sessionName, "1"), listOf(Event("earlier", null)))
            tracking.flush(false, true, sessionName)
            assertNull("skipUpload sends nothing", server.next(1))

            tracking.flush(true, false, sessionName)
            // Two requests are read and keyed by path with the number of events each carried: a
            // and b in folder 0, earlier in folder 1.
            val uploads = listOf(server.next()!!, server.next()!!).associate { it.first to it.second.getJSONArray("events").length() }
            assertEquals(mapOf("/sessions/$sessionName/0/events" to 2, "/sessions/$sessionName/1/events" to 1), uploads)
            assertTrue(waitUntil { EventFileStore.getSessionFolder(false, false, sessionName).list().isNullOrEmpty() })
        }
    }

    @Test
    fun failedUploadKeepsTheFilesForTheNextFlush() {
        TestServer(500).use { server ->
            val tracking = trackingHandler(server)
            tracking.trackCustomEvent("a")
            tracking.flush(true, false, sessionName)
            server.next()!!
            // The sleep gives any deletion after the failed request time to happen, so the check
            // sees that the one event is still on disk.
            Thread.sleep(300)
            assertEquals(1, EventFileStore.loadEvents(EventFileStore.getSessionFolder(false, false, sessionName)).size)
        }
    }

    @Test
    fun the101stPendingEventIsPersistedAndUploadedAtOnce() {
        TestServer().use { server ->
            val tracking = trackingHandler(server)
            repeat(100) { tracking.trackCustomEvent("event $it") }
            // After 100 events nothing has been persisted yet, not even the session folder.
            assertFalse(EventFileStore.getSessionFolder(false, false, sessionName).exists())

            tracking.trackCustomEvent("event 100")
            // The 101st event is expected to send all 101 events in one request, not only itself.
            assertEquals(101, server.next()!!.second.getJSONArray("events").length())
            assertTrue(waitUntil { EventFileStore.getSessionFolder(false, false, sessionName, "0").list().isNullOrEmpty() })
        }
    }
}
