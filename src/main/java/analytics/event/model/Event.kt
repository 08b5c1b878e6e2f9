/*
 * Defines the analytics event record and its JSON round trip. Live events go through the
 * name-and-properties constructor, which assigns a new id, stamps times and attaches background
 * state. Subclasses then adjust type, value or duration in their init blocks. fromJson rebuilds
 * stored events through the full constructor, reading the keys toJson writes, with screenName
 * carried under the key "pageUrl".
 */
package analytics.event.model

import core.SdkContext
import app.json.JsonDeserializer
import app.json.JsonSerializable
import recorder.sdk.core.internal.util.IdGenerator
import util.extensions.toJsonArray
import util.extensions.toJsonObjects
import util.extensions.toStringList
import org.json.JSONArray
import org.json.JSONObject

internal open class Event : JsonSerializable {
    companion object : JsonDeserializer<Event?> {
        const val MOBILE_SOURCE_TYPE = "mobile"

        const val UNSET_DURATION = -1L

        /**
         * Required keys (name, id, elements, time, createdAt, duration, type, sourceType) are read
         * with get* calls and throw JSONException when absent. pageUrl and value fall back to an
         * empty string, and props and internalProps fall back to null.
         */
        override fun fromJson(json: JSONObject): Event {
            val name = json.getString("name")
            val id = json.getString("id")
            val pageUrl = json.optString("pageUrl")
            val elements = toStringList(json.getJSONArray("elements"))
            val value = json.optString("value")
            val time = json.getLong("time")
            val createdAt = json.getLong("createdAt")
            val duration = json.getLong("duration")
            val props = json.optJSONObject("props")
            val internalProps = json.optJSONObject("internalProps")
            val type = json.getString("type")
            val sourceType = json.getString("sourceType")
            return Event(
                name,
                id,
                pageUrl,
                elements,
                value,
                time,
                createdAt,
                duration,
                props,
                internalProps,
                type,
                sourceType
            )
        }

        /**
         * Deserializes each array element in order, so one malformed element aborts the whole list
         * with an exception.
         */
        fun fromJsonArray(jsonArray: JSONArray): List<Event?> {
            val events = ArrayList<Event?>()
            val eventJsonList = toJsonObjects(jsonArray)

            eventJsonList.forEach {
                events.add(fromJson(it))
            }

            return events
        }
    }

    var name: String = ""

    var id: String = ""

    var screenName: String? = null

    lateinit var elements: MutableList<String>

    var value: String? = null

    var time: Long = 0

    var createdAt: Long = 0

    /**
     * Stays -1 unless a subclass or the full constructor sets it, which marks that no duration was
     * measured.
     */
    var duration: Long = UNSET_DURATION

    var properties: JSONObject? = null

    var internalProperties: JSONObject? = null

    var type: String = "custom"
    var sourceType: String = MOBILE_SOURCE_TYPE

    constructor()

    /**
     * On this live-creation path, each call gets a fresh generated id and an empty elements list.
     * Timestamps and internal properties are read from the session manager at construction time.
     */
    internal constructor(
        name: String,
        properties: JSONObject?
    ) {
        this.name = name
        this.id = IdGenerator.generateId()
        this.elements = ArrayList()
        this.properties = properties

        setupTimestamps()

        createInternalProperties()
    }

    /**
     * This restoration path, used by fromJson, takes every field as given and copies elements into
     * a new mutable list, so later edits leave the caller's list untouched.
     */
    internal constructor(
        name: String,
        id: String,
        screenName: String,
        elements: List<String>,
        value: String? = null,
        time: Long,
        createdAt: Long,
        duration: Long,
        properties: JSONObject?,
        internalProperties: JSONObject?,
        type: String,
        sourceType: String
    ) {
        this.name = name
        this.id = id
        this.screenName = screenName
        this.elements = elements.toMutableList()
        this.value = value
        this.time = time
        this.createdAt = createdAt
        this.duration = duration
        this.properties = properties
        this.internalProperties = internalProperties
        this.type = type
        this.sourceType = sourceType
    }

    private fun setupTimestamps() {
        createdAt = System.currentTimeMillis()
        val sessionStartTime = SdkContext.sessionManager.sessionStartTime
        // time is milliseconds since session start. For example, a start of 1000 and a now of 4000
        // gives 3000. With a session start of 0 it stays 0 rather than becoming the epoch time.
        time = if (sessionStartTime != 0L) {
            System.currentTimeMillis() - sessionStartTime
        } else {
            sessionStartTime
        }
    }

    private fun createInternalProperties() {
        val internalProperties = JSONObject()

        // Store background/foreground state
        val isBackgroundState = SdkContext.sessionManager.getSession("")?.isBackground ?: false
        // isBackground falls back to false when the session manager returns no session.
        internalProperties.put("isBackground", isBackgroundState)

        this.internalProperties = internalProperties
    }

    /**
     * True for the default type and for CustomEvent; AnrEvent sets "error", so it reports false.
     */
    fun isCustomEvent(): Boolean = type == "custom"

    /**
     * org.json drops a key whose value is null, so a null screenName, value or properties is
     * omitted and fromJson reads back an empty string or null. elements must be initialised first,
     * and the no-argument constructor does not do that.
     */
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("id", id)
            put("pageUrl", screenName)
            put("elements", elements.toJsonArray())
            put("value", value)
            put("time", time)
            put("createdAt", createdAt)
            put("duration", duration)
            put("props", properties)
            put("internalProps", internalProperties)
            put("type", type)
            put("sourceType", sourceType)
        }
    }

    override fun toString(): String {
        return "Event{" +
                "createdAt=" + createdAt +
                ", time=" + time +
                ", name='" + name + '\'' +
                ", properties=" + properties +
                ", internalProps=" + internalProperties +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                '}'
    }
}
