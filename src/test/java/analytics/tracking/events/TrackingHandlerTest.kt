/*
 * Robolectric tests of TrackingHandler that keep events on disk without sending them. setup gives
 * SdkContext a config with api off and a chosen tracking mask, then makes a fresh handler.
 * stored() flushes and reads back the current session's event files. Each test calls setup first,
 * because SdkContext holds the session that stored() reads, and a second setup replaces that
 * config and the handler. The assertions check each stored event's type, name, value, duration and
 * properties, and which events a mask or a finished session drops.
 */
package analytics.tracking.events

import analytics.event.annotations.EventTrackingMode
import analytics.event.model.Event
import analytics.video.model.annotation.ViewState
import analytics.video.model.annotation.ViewType
import android.app.Activity
import android.os.Bundle
import app.touch.event.InteractionTarget
import app.touch.event.RageClick
import core.SdkContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recorder.sdk.core.internal.data.model.SerializableEvent
import recorder.sdk.core.internal.util.EventFileStore
import recorder.sdk.core.internal.util.SessionConfig

@RunWith(RobolectricTestRunner::class)
class TrackingHandlerTest {

    private lateinit var tracking: TrackingHandler
    /**
     * A getter, so each use reads the session name SdkContext holds at that moment, also after a
     * second setup in the same test.
     */
    private val sessionName get() = SdkContext.sessionManager.sessionName

    private fun setup(mode: EventTrackingMode = EventTrackingMode.FULL_TRACKING) {
        // api off: these tests read the event files, nothing is sent
        SdkContext.setup(RuntimeEnvironment.getApplication(), SessionConfig("http://127.0.0.1:9", api = false, trackingMask = mode.code))
        tracking = TrackingHandler()
    }

    /**
     * Flushes with the arguments that UploadApiHandlerTest shows send nothing, then loads the
     * whole session folder, so each call returns every event persisted in the session so far, not
     * only new ones.
     */
    private fun stored(): List<Event> {
        tracking.flush(false, true, sessionName)
        return EventFileStore.loadEvents(EventFileStore.getSessionFolder(false, false, sessionName))
    }

    @Test
    fun customEventCarriesItsPropertiesMergedWithGlobalAndSessionOnes() {
        setup()
        tracking.updateProperties(JSONObject().put("Plan", "pro"), false)
        tracking.updateProperties(JSONObject().put("screen", "home"), true)
        tracking.trackCustomEvent("purchase", Bundle().apply { putString("item", "book") })

        val event = stored().single()
        assertEquals("purchase", event.name)
        assertEquals("custom", event.type)
        assertEquals("book", event.properties!!.getString("item"))
        // The key was set as Plan and is read back as plan, so merged property keys are expected
        // in lower case.
        assertEquals("pro", event.properties!!.getString("plan"))
        assertEquals("home", event.properties!!.getString("screen"))
    }

    @Test
    fun eventsTellWhetherAnActivityOfTheHostIsStarted() {
        setup()
        tracking.trackCustomEvent("background")
        // Robolectric's setup() runs the activity through create, start and resume, so the next
        // event should report isBackground false.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        tracking.trackCustomEvent("foreground")
        // After stop no activity is started, so the third event should report true again, giving
        // true, false, true.
        activity.pause().stop()
        tracking.trackCustomEvent("background again")

        assertEquals(listOf(true, false, true), stored().map { it.internalProperties!!.getBoolean("isBackground") })
    }

    @Test
    fun timedEventsStopWithTheirDurationOrCancelWithTheReason() {
        setup()
        val upload = tracking.startTimedCustomEvent("upload")!!
        val download = tracking.startTimedCustomEvent("download", JSONObject().put("size", 3))!!
        tracking.startTimedCustomEvent("sync")
        Thread.sleep(20)
        tracking.stopTimedCustomEvent(upload)
        tracking.cancelTimedCustomEvent(download, "offline")
        // Only sync is still running here, because upload was stopped and download cancelled, so
        // only sync should take the reason closed.
        tracking.cancelAllTimedEvents("closed")
        // An id that was never started must add nothing, since exactly the three started names are
        // expected.
        tracking.stopTimedCustomEvent("unknown id")

        val events = stored().associateBy { it.name }
        assertEquals(setOf("upload", "download", "sync"), events.keys)
        assertTrue(events.getValue("upload").duration >= 20)
        assertEquals("offline", events.getValue("download").value)
        assertEquals(3, events.getValue("download").properties!!.getInt("size"))
        assertEquals("closed", events.getValue("sync").value)
    }

    @Test
    fun otherEventKindsAreStoredWithTheirData() {
        setup()
        tracking.trackAnrEvent("main thread blocked")
        tracking.trackSerializableEvent(SerializableEvent("order", JSONObject().put("total", 12)))
        tracking.trackIdentifiedEvent("login", "id-7", JSONObject())
        tracking.trackRageClick(RageClick("buy", 10f, 20f, 5))
        tracking.trackUserInteraction("cart", InteractionTarget("checkout"))
        // This call is expected to give a url event with screen name settings, duration 1200 and
        // type activity. The next call, which differs in state, view type and last flag, gives
        // url_exit.
        tracking.trackNavigation("home", "settings", 1200, ViewType.ACTIVITY, ViewState.START, true)
        tracking.trackNavigation("settings", "home", 300, ViewType.FRAGMENT, ViewState.STOP, false)

        val events = stored()
        assertEquals(listOf("error", "payload", "identified", "rage_click", "interaction", "url", "url_exit"), events.map { it.type })
        assertEquals(12, events[1].properties!!.getInt("total"))
        assertEquals("id-7", events[2].id)
        assertEquals(listOf("buy"), events[3].elements)
        assertEquals("5", events[3].value)
        assertEquals("cart", events[4].screenName)
        assertEquals("settings", events[5].screenName)
        assertEquals(1200, events[5].duration)
        assertEquals("activity", events[5].properties!!.getString("type"))
    }

    @Test
    fun removedAndClearedPropertiesLeaveStorage() {
        setup()
        // Separate TrackingHandler instances set and remove the properties, yet tracking sees the
        // result, so the properties must not live in one handler.
        TrackingHandler().updateProperties(JSONObject().put("a", 1).put("b", 2), false)
        TrackingHandler().removeProperty("a")
        tracking.trackCustomEvent("after remove")
        assertEquals("""{"b":"2"}""", stored().single().properties.toString())

        tracking.clearAllProperties()
        tracking.trackCustomEvent("after clear")
        assertEquals("{}", stored().single { it.name == "after clear" }.properties.toString())
    }

    @Test
    fun restrictedSessionTracksOnlyTheCategoriesOfItsMask() {
        // Under this mask only the rage click should be dropped, while the interaction, navigation
        // and custom events are stored in order.
        setup(EventTrackingMode.IGNORE_RAGE_CLICKS)
        tracking.trackRageClick(RageClick("buy", 1f, 1f, 4))
        tracking.trackUserInteraction("cart", InteractionTarget("checkout"))
        tracking.trackNavigation("home", "cart", 1, ViewType.FRAGMENT, ViewState.START, false)
        tracking.trackCustomEvent("tap")

        assertEquals(listOf("interaction", "url", "custom"), stored().map { it.type })
        assertFalse(tracking.isModeEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS))
        assertTrue(tracking.isModeEnabled(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION))
    }

    @Test
    fun onlyAFinishedRestrictedSessionStopsTrackingUntilReset() {
        setup()
        // Under full tracking this flush, with true as its first argument, must not stop tracking,
        // so the next event is still stored.
        tracking.flush(true, true, sessionName)
        tracking.trackCustomEvent("unrestricted")
        assertEquals(1, stored().size)

        setup(EventTrackingMode.IGNORE_NAVIGATION_INTERACTION)
        // Under a restricted mask the same flush stops tracking, and the empty result also shows
        // the new setup's folder lacks the first part's event.
        tracking.flush(true, true, sessionName)
        tracking.trackCustomEvent("finished")
        assertEquals(0, stored().size)

        // resetSession resumes tracking, and a list holding only reset shows that finished was
        // never stored afterwards either.
        tracking.resetSession()
        tracking.trackCustomEvent("reset")
        assertEquals(listOf("reset"), stored().map { it.name })
    }

    @Test
    fun eventsTrackedFromSeveralThreadsWhileOthersPersistAreAllStored() {
        setup()
        // past 100 pending events each adding thread persists, so the list is drained while others add
        val threads = List(4) { n -> Thread { repeat(5000) { tracking.trackCustomEvent("t$n") } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }

        // Four threads times 5000 events make 20000, so any event lost or written twice while
        // another thread drains the pending list changes the count.
        assertEquals(20000, stored().size)
    }

    @Test
    fun sessionCustomEventsAreReturnedOnceAndClearSessionDeletesTheFolders() {
        setup()
        tracking.trackCustomEvent("first")
        // Flushed together with first but not a custom event, so it must be absent from the list
        // below.
        tracking.trackNavigation("home", "cart", 1, ViewType.ACTIVITY, ViewState.START, true)
        tracking.flush(false, true, sessionName)
        tracking.trackCustomEvent("second")
        tracking.flush(false, true, sessionName)
        // pending is never flushed, so the expected list shows that unflushed events are returned
        // too, after the stored ones.
        tracking.trackCustomEvent("pending")

        assertEquals(listOf("first", "second", "pending"), tracking.getSessionCustomEvents(sessionName, 0).map { it.name })
        // A second call returns nothing, so each custom event is handed out only once.
        assertEquals(emptyList<String>(), tracking.getSessionCustomEvents(sessionName, 0).map { it.name })

        tracking.clearSession()
        assertFalse(EventFileStore.getSessionFolder(false, false, sessionName).exists())
        assertFalse(EventFileStore.getSessionCacheFile(false, false, sessionName).exists())
    }
}
