/*
 * Collects analytics events from the public track calls, stamps them with stored global and
 * session properties, and buffers them in memory until they are written to event files and passed
 * to the upload handler. Each track method first passes canTrack, then builds an event and hands
 * it to addEvent. addEvent queues the event under the handler's lock and starts a 20-second
 * periodic flush on first use. Buffered events leave the queue through drainPendingEvents on the
 * periodic flush, when more than 100 are waiting, or through flush and getSessionCustomEvents.
 * Global and session properties are read lazily from LocalStorage and cached, and every property
 * change invalidates their cached merge.
 */
package analytics.tracking.events

import recorder.sdk.core.internal.analytics.SessionHandler
import recorder.sdk.core.internal.api.handlers.UploadApiHandler
import recorder.sdk.core.internal.api.model.EventsBatch
import recorder.sdk.core.internal.data.model.SerializableEvent
import recorder.sdk.core.internal.util.EventFileStore
import recorder.sdk.core.internal.util.IdGenerator
import recorder.sdk.core.internal.util.JsonUtils
import recorder.sdk.core.internal.util.LocalStorage
import recorder.sdk.core.internal.util.Logger
import recorder.sdk.core.internal.util.DebugLogger
import recorder.sdk.core.internal.util.concurrent.executor.ExecutorFactory
import analytics.event.model.AnrEvent
import analytics.event.model.CustomEvent
import analytics.event.model.Event
import analytics.event.model.IdentifiedEvent
import analytics.event.model.PayloadEvent
import analytics.event.model.RageClickEvent
import analytics.event.model.ScreenEvent
import analytics.event.model.UserInteractionEvent
import app.touch.event.InteractionTarget
import app.touch.event.RageClick
import android.os.Bundle
import analytics.event.annotations.EventTrackingMode
import analytics.video.model.annotation.ViewState
import analytics.video.model.annotation.ViewType
import util.annotations.LogAspect
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class TrackingHandler {

    private val uploadApiHandler: UploadApiHandler by lazy { UploadApiHandler() }
    private val sessionHandler: SessionHandler by lazy { SessionHandler() }

    /**
     * Created by the first scheduleFlush and set back to null by shutdownExecutor, so the next
     * added event starts a fresh periodic flush.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Set by flush for a finished session and cleared only by resetSession; canTrack consults it
     * only when the session is restricted.
     */
    private var sessionFinished = false

    /**
     * Merge of global and session properties, rebuilt on demand; every save and clearAllProperties
     * set it to null so the next read picks up the change.
     */
    private var mergedPropertiesCache: JSONObject? = null
    private var globalProperties: JSONObject? = null
    private var sessionProperties: JSONObject? = null
    /**
     * Keyed by the id returned from startTimedCustomEvent; an entry leaves only when stopped or
     * cancelled, and only while full tracking passes canTrack.
     */
    private val timedEvents = hashMapOf<String, TimedEvent>()
    /**
     * Reassigned rather than cleared when drained, so a caller holding a drained list keeps it
     * unchanged while new events go to the fresh list.
     */
    private var pendingEvents = arrayListOf<Event>()

    /**
     * Reads storage only while the field is null; if nothing is stored or parsing fails (logged),
     * the field stays null and the next call tries again.
     */
    private fun loadSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            try {
                val text = LocalStorage.loadSessionJson()
                if (text != null) sessionProperties = JSONObject(text)
            } catch (e: Exception) {
                Logger.logException(LogAspect.PRIVATE, TAG, e)
            }
        }
        return sessionProperties
    }

    /**
     * Same lazy read as loadSessionProperties, for the global JSON.
     */
    private fun loadGlobalProperties(): JSONObject? {
        if (globalProperties == null) {
            try {
                val text = LocalStorage.loadGlobalJson()
                if (text != null) globalProperties = JSONObject(text)
            } catch (e: Exception) {
                Logger.logException(LogAspect.PRIVATE, TAG, e)
            }
        }
        return globalProperties
    }

    /**
     * Global comes first and session second in the merge list; the result is kept until a save or
     * clearAllProperties drops it.
     */
    private val mergedProperties: JSONObject? get() {
        if (mergedPropertiesCache == null) {
            mergedPropertiesCache = JsonUtils.mergeJson(listOf(loadGlobalProperties(), loadSessionProperties()), false)
        }
        return mergedPropertiesCache
    }

    fun trackAnrEvent(startTrace: String) {
        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            addEvent(AnrEvent(startTrace, mergedProperties))
        }
    }

    private fun saveGlobalProperties() {
        mergedPropertiesCache = null
        LocalStorage.saveGlobalJson(globalProperties.toString())
    }

    private fun saveSessionProperties() {
        mergedPropertiesCache = null
        LocalStorage.saveSessionJson(sessionProperties.toString())
    }

    /**
     * Merges the event's own JSON with the global and session stores read directly, not through
     * the merged cache, in that list order.
     */
    @Throws(JSONException::class)
    fun trackSerializableEvent(serializableEvent: SerializableEvent) {
        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            val json = JsonUtils.mergeJson(listOf(serializableEvent.toJson(), loadGlobalProperties(), loadSessionProperties()), false)
            addEvent(PayloadEvent(serializableEvent, json))
        }
    }

    /**
     * Stops the periodic flush; nulling the field lets scheduleFlush create a new executor on the
     * next addEvent.
     */
    private fun shutdownExecutor() {
        executor?.shutdown()
        executor = null
    }

    /**
     * Writes queued events into the events file for sessionKey, then consumes the cache file of
     * the given record order, which is deleted after loading. It returns the cached events
     * followed by the drained ones, keeping only custom events. Example: two cached events (one
     * custom) plus three pending (two custom) yield three.
     */
    fun getSessionCustomEvents(sessionKey: String, recordOrder: Int): ArrayList<Event> {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]")
        val pendingEvents = drainPendingEvents()
        writeEventsFile(pendingEvents, sessionKey)

        val cacheFile = EventFileStore.getSessionCacheFile(true, false, sessionKey, recordOrder.toString())
        val cachedEvents = EventFileStore.loadEvents(cacheFile)
        EventFileStore.deleteFile(cacheFile)

        val result = arrayListOf<Event>()
        result.addAll(cachedEvents + pendingEvents)

        return result
            .filter { it.isCustomEvent() }
            .toCollection(ArrayList())
    }

    /**
     * Copies the pending list and swaps in a fresh one, so later addEvent calls fill the new list
     * while the caller owns the returned copy. Both hold the handler's lock, as the list is swapped.
     */
    private fun drainPendingEvents(): ArrayList<Event> =
        synchronized(this) {
            val result = arrayListOf<Event>()
            result.addAll(pendingEvents)
            pendingEvents = arrayListOf()
            result
        }

    /**
     * Re-allows tracking after flush marked the session finished; it does not restart the
     * executor, which addEvent does.
     */
    fun resetSession() {
        sessionFinished = false
    }

    /**
     * Runs on the executor every flush interval and inline from addEvent. Nothing happens with an
     * empty queue or no cached session. The drained batch goes to the session events file when
     * caching is on and always to the events file. It is uploaded with that file only when
     * uploading is allowed and the handler is enabled.
     */
    private fun persistEvents() {
        val session = sessionHandler.getMemoryCachedSession("")

        if (pendingEvents.isNotEmpty() && session != null) {
            val pendingEvents = drainPendingEvents()

            if (sessionHandler.isSessionCaching()) {
                writeSessionEventsFile(pendingEvents, session.sessionName)
            }

            val eventsFile = writeEventsFile(pendingEvents, session.sessionName)

            if (sessionHandler.isUploadAllowed() && sessionHandler.isEnabled()) {
                uploadApiHandler.uploadEvents(eventsFile, null, EventsBatch(pendingEvents), false, sessionHandler.getSessionId().toString(), sessionHandler.sessionName)
            }
        }
    }

    /**
     * Appends under the lock, makes sure the periodic flush runs, and persists inline once the
     * queue exceeds 100. For example, the 101st queued event triggers a write on the calling
     * thread.
     */
    private fun addEvent(event: Event) {
        synchronized(this) { pendingEvents.add(event) }
        scheduleFlush(createFlushRunnable())

        if (pendingEvents.size > 100) {
            persistEvents()
        }
    }

    private fun createFlushRunnable() =
        Runnable {
            persistEvents()
        }

    /**
     * Start time is taken when the object is built in startTimedCustomEvent and subtracted on stop
     * or cancel, so a start at 1,000 ms and a stop at 4,500 ms records 3,500 ms.
     */
    private class TimedEvent(val eventName: String, val properties: JSONObject?) {
        val startTimeMillis = System.currentTimeMillis()
    }

    fun startTimedCustomEvent(eventName: String): String? = startTimedCustomEvent(eventName, null as JSONObject?)

    fun startTimedCustomEvent(eventName: String, properties: Bundle?): String? = startTimedCustomEvent(eventName, JsonUtils.bundleToJson(properties))

    /**
     * Returns null when full tracking is not allowed; no entry is stored then, and a later stop or
     * cancel finds nothing.
     */
    fun startTimedCustomEvent(eventName: String, properties: JSONObject?): String? {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${canTrack(EventTrackingMode.NO_TRACKING)}]")

        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            val eventId = IdGenerator.generateId()
            timedEvents[eventId] = TimedEvent(eventName, properties)
            return eventId
        }

        return null
    }

    fun stopTimedCustomEvent(eventId: String) {
        stopTimedCustomEvent(eventId, null as JSONObject?)
    }

    fun trackCustomEvent(eventName: String) {
        trackCustomEvent(eventName, null as JSONObject?)
    }

    fun trackCustomEvent(eventName: String, properties: Bundle?) {
        trackCustomEvent(eventName, JsonUtils.bundleToJson(properties))
    }

    fun stopTimedCustomEvent(eventId: String, properties: Bundle?) {
        stopTimedCustomEvent(eventId, JsonUtils.bundleToJson(properties))
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String) {
        cancelTimedCustomEvent(eventId, reason, null as JSONObject?)
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String, properties: Bundle?) {
        cancelTimedCustomEvent(eventId, reason, JsonUtils.bundleToJson(properties))
    }

    /**
     * Unknown ids are ignored, and the containsKey check is what the !! on the removed entry
     * relies on. Properties merge in the order start-time, cancel-time, then shared, and the
     * reason is passed to the event.
     */
    fun cancelTimedCustomEvent(eventId: String, reason: String, properties: JSONObject?) {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "cancelTimedCustomEvent(): eventId=[$eventId]canTrack=[${canTrack(EventTrackingMode.NO_TRACKING)}]")

        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            if (timedEvents.containsKey(eventId)) {
                val timedEvent = timedEvents.remove(eventId)
                val json = JsonUtils.mergeJson(listOf(timedEvent!!.properties, properties, mergedProperties), false)
                val timeElapsed = System.currentTimeMillis() - timedEvent.startTimeMillis
                addEvent(CustomEvent(timedEvent.eventName, timeElapsed, json, reason))
            }
        }
    }

    /**
     * Call-time properties come before the shared merged properties in the merge list.
     */
    fun trackCustomEvent(eventName: String, properties: JSONObject?) {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "track(): eventName=[$eventName] canTrack=[${canTrack(EventTrackingMode.NO_TRACKING)}]")

        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            val json = JsonUtils.mergeJson(listOf(properties, mergedProperties), false)
            addEvent(Event(eventName, json))
        }
    }

    /**
     * Reads the global and session stores directly, like trackSerializableEvent, instead of the
     * merged cache.
     */
    fun trackIdentifiedEvent(eventName: String, eventId: String, properties: JSONObject) {
        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            val json = JsonUtils.mergeJson(listOf(properties, loadGlobalProperties(), loadSessionProperties()), false)
            addEvent(IdentifiedEvent(eventName, eventId, json))
        }
    }

    /**
     * Passes when the session is unrestricted or the stored tracking mask enables the rage-click
     * mode.
     */
    fun trackRageClick(rageClick: RageClick) {
        if (canTrack(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
            addEvent(RageClickEvent(rageClick, mergedProperties))
        }
    }

    fun trackUserInteraction(screenName: String, target: InteractionTarget) {
        if (canTrack(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            addEvent(UserInteractionEvent(screenName, target, mergedProperties))
        }
    }

    /**
     * Works like the cancel variant but without a reason; a stop after the event was already
     * cancelled or stopped does nothing.
     */
    fun stopTimedCustomEvent(eventId: String, properties: JSONObject?) {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${canTrack(EventTrackingMode.NO_TRACKING)}]")

        if (canTrack(EventTrackingMode.FULL_TRACKING)) {
            if (timedEvents.containsKey(eventId)) {
                val timedEvent = timedEvents.remove(eventId)
                val json = JsonUtils.mergeJson(listOf(timedEvent!!.properties, properties, mergedProperties), false)
                val timeElapsed = System.currentTimeMillis() - timedEvent.startTimeMillis
                addEvent(CustomEvent(timedEvent.eventName, timeElapsed, json))
            }
        }
    }

    /**
     * When asked, marks the session finished and stops the periodic flush, then writes all queued
     * events under key. Next it walks every record-order folder of the current session, loading
     * its events and listing its files. Folders with skipUpload set or no events are skipped. The
     * rest upload only when the folder name is a session file and the handler is enabled. The
     * folder itself goes to the upload only for a finished session; otherwise it is null and only
     * the file array is passed.
     */
    fun flush(isSessionFinished: Boolean, skipUpload: Boolean, key: String) {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "Flushing events: isSessionFinished=[$isSessionFinished]")

        if (isSessionFinished) {
            sessionFinished = true
            shutdownExecutor()
        }

        val recentEvents = drainPendingEvents()
        flushEvents(recentEvents, key)

        // Every record order of the session has its own folder of cached event files
        val recordOrderFolders = EventFileStore.getSessionFolder(
            createFolder = true,
            createFile = true,
            sessionName = sessionHandler.sessionName
        )
            .listFiles()

        // orEmpty covers listFiles returning null when the session folder cannot be listed.
        for (recordOrderDir in recordOrderFolders.orEmpty()) {
            val recordOrderFolder = EventFileStore.getSessionFolder(true, true, sessionHandler.sessionName, recordOrderDir.name)
            val events = EventFileStore.loadEvents(recordOrderFolder)

            val recordOrderEventsFiles = ArrayList<File>()
            recordOrderEventsFiles.addAll(recordOrderDir.listFiles())

            DebugLogger.log(LogAspect.PRIVATE, TAG, "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]")

            // Loading and listing happen before this check, so each folder is still read when
            // skipUpload is set.
            if (skipUpload || events.isEmpty()) continue

            DebugLogger.log(LogAspect.PRIVATE, TAG, String.format("flush(): analyticsFolderPath=[%s]", recordOrderFolder.path))
            Logger.logFiles(LogAspect.PRIVATE, TAG, recordOrderEventsFiles, "flush(): cachedEventsFiles=[%s]")

            if (sessionHandler.isSessionFile(recordOrderDir.name) && sessionHandler.isEnabled()) {
                val sessionFolder = if (isSessionFinished) recordOrderFolder else null
                val sessionFiles = recordOrderEventsFiles.toTypedArray()
                uploadApiHandler.uploadEvents(sessionFolder, sessionFiles, EventsBatch(events), false, recordOrderDir.name, sessionHandler.sessionName)
            }
        }
    }

    /**
     * isFullTracking picks the gate: full tracking always passes the mask check, while the
     * navigation mode depends on the stored mask. Shared properties reach the event through
     * getViewTypeJson.
     */
    fun trackNavigation(screenName: String, targetScreen: String, duration: Long, viewType: ViewType, viewState: ViewState, isFullTracking: Boolean) {
        val mode = if (isFullTracking) EventTrackingMode.FULL_TRACKING else EventTrackingMode.IGNORE_NAVIGATION_INTERACTION
        if (canTrack(mode)) {
            addEvent(ScreenEvent(screenName, targetScreen, duration, ScreenEvent.viewStateToEventType(viewState), getViewTypeJson(viewType)))
        }
    }

    /**
     * Normalizes the input, merges it into the loaded store of the chosen kind with isSession
     * passed to mergeJson, then saves, which also invalidates the merged cache. A null argument
     * changes nothing.
     */
    @Throws(JSONException::class)
    fun updateProperties(properties: JSONObject?, isSession: Boolean) {
        if (properties != null) {
            val normalizedProperties = JsonUtils.normalize(properties)
            if (isSession) {
                sessionProperties = JsonUtils.mergeJson(loadSessionProperties(), normalizedProperties, isSession)
                saveSessionProperties()
            } else {
                globalProperties = JsonUtils.mergeJson(loadGlobalProperties(), normalizedProperties, isSession)
                saveGlobalProperties()
            }
        }
    }

    /**
     * Each cancellation goes through the full-tracking check, so when tracking is not allowed the
     * events stay in the map.
     */
    fun cancelAllTimedEvents(reason: String) {
        DebugLogger.log(LogAspect.PRIVATE, TAG, "Canceling all timed events because of: $reason")

        // Iterate over a copy, cancelling removes the event from the map
        for (eventId in timedEvents.keys.toList()) {
            cancelTimedCustomEvent(eventId, reason)
        }
    }

    /**
     * Loads both stores first so the null checks see persisted values, not only cached ones; a
     * store that was never saved stays untouched.
     */
    fun removeProperty(key: String) {
        loadGlobalProperties()
        loadSessionProperties()

        if (globalProperties != null) {
            globalProperties!!.remove(key)
            saveGlobalProperties()
        }

        if (sessionProperties != null) {
            sessionProperties!!.remove(key)
            saveSessionProperties()
        }
    }

    /**
     * Deletes the session's folder and cache file and drops queued events without writing them.
     */
    fun clearSession() {
        val sessionName = sessionHandler.sessionName

        EventFileStore.deleteFile(EventFileStore.getSessionFolder(true, false, sessionName))
        EventFileStore.deleteFile(EventFileStore.getSessionCacheFile(true, false, sessionName))

        pendingEvents = arrayListOf()
    }

    /**
     * Clears the in-memory copies as well as storage so the lazy loaders do not serve stale
     * values.
     */
    fun clearAllProperties() {
        mergedPropertiesCache = null
        globalProperties = null
        sessionProperties = null

        LocalStorage.clearAll()
    }

    /**
     * Empty batches write nothing; otherwise the session events file is written only while
     * caching, and the events file always.
     */
    private fun flushEvents(recentEvents: ArrayList<Event>, key: String) {
        if (recentEvents.isNotEmpty()) {
            // cache events to session
            if (sessionHandler.isSessionCaching()) {
                writeSessionEventsFile(recentEvents, key)
            }

            // write events to regular events
            writeEventsFile(recentEvents, key)
        }
    }

    /**
     * Both the session name and the session key come from the session cached under key.
     */
    private fun writeSessionEventsFile(recentEvents: ArrayList<Event>, key: String): File {
        val sessionEventsFile = EventFileStore.getSessionEventsFile(
            createFolder = true,
            sessionName = sessionHandler.getMemoryCachedSession(key).sessionName,
            sessionKey = sessionHandler.getMemoryCachedSession(key).key
        )
        EventFileStore.saveEvents(sessionEventsFile, recentEvents)
        return sessionEventsFile
    }

    /**
     * Only the first call after creation or shutdown schedules anything; later runnables are
     * discarded because the executor already exists. The first run comes one interval after
     * scheduling, then one every 20 seconds.
     */
    private fun scheduleFlush(flushRunnable: Runnable) {
        if (executor == null) {
            val newExecutor = ExecutorFactory.createScheduledExecutor(2, "event")
            newExecutor.scheduleAtFixedRate(flushRunnable, flushIntervalMillis, flushIntervalMillis, TimeUnit.MILLISECONDS)
            executor = newExecutor
        }
    }

    /**
     * View-type JSON comes first in the merge list, shared properties second.
     */
    private fun getViewTypeJson(viewType: ViewType): JSONObject? {
        val json = ScreenEvent.generateViewTypeJson(viewType)
        return JsonUtils.mergeJson(listOf(json, mergedProperties), false)
    }

    /**
     * Returns the file so persistEvents can hand it to the upload.
     */
    private fun writeEventsFile(recentEvents: ArrayList<Event>, key: String): File {
        val eventsFile = EventFileStore.getEventsFile(
            createFileIfNotExist = true,
            sessionName = sessionHandler.getMemoryCachedSession(key).sessionName,
            sessionKey = sessionHandler.getMemoryCachedSession(key).key
        )
        EventFileStore.saveEvents(eventsFile, recentEvents)
        return eventsFile
    }

    /**
     * Full tracking always passes. Any other mode's code is xored with the full-tracking code and
     * masked by the stored tracking mask, and any shared bit enables it. Example: an xor of 0b0100
     * with mask 0b0110 gives 0b0100, enabled; with mask 0b0011 it gives 0, disabled.
     */
    fun isModeEnabled(mode: EventTrackingMode): Boolean =
        if (EventTrackingMode.FULL_TRACKING == mode) {
            true
        } else ((mode.code xor EventTrackingMode.FULL_TRACKING.code) and LocalStorage.trackingMask()) > 0

    /**
     * Since && binds tighter than ||, an unrestricted session always passes. A restricted one
     * needs the handler enabled, the session not finished and the mode enabled.
     */
    private fun canTrack(mode: EventTrackingMode): Boolean =
        !sessionHandler.isRestricted() || sessionHandler.isEnabled() && !sessionFinished && isModeEnabled(mode)

    companion object {
        private const val TAG = "TrackingHandler"
        // 20,000 ms, used as both the initial delay and the period of the scheduled flush.
        internal val flushIntervalMillis = TimeUnit.SECONDS.toMillis(20)
    }
}
