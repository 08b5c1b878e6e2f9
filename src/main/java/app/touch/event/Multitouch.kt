/*
 * Holds a list of touches with a timestamp, and converts it to and from a JSONObject with keys
 * touches and time.
 */
package app.touch.event

import app.json.JsonDeserializer
import app.json.JsonSerializable
import app.util.json.JsonArrays
import org.json.JSONObject

data class Multitouch(
    var touches: List<Touch>,
    var time: Long
) : JsonSerializable {

    /**
     * Stamps the current wall-clock time when only touches are given.
     */
    constructor(touches: List<Touch>) : this(touches, System.currentTimeMillis())

    companion object MultitouchParser : JsonDeserializer<Multitouch> {

        override fun fromJson(json: JSONObject): Multitouch {
            val touches = JsonArrays.toIterable(json.getJSONArray("touches"))
                .map { Touch.fromJson(it) }
            // Like the other keys, time is required, and a missing value raises JSONException.
            val time = json.getLong("time")
            return Multitouch(touches, time)
        }
    }


    override fun toJson(): JSONObject {
        val json = JSONObject()
        // The touches are written under the same key that fromJson reads back.
        json.put("touches", JsonArrays.toJsonArray(touches))
        json.put("time", time)
        return json
    }
}
