/*
 * Converts between JSONArray and Kotlin collections. It reads an array of objects, and it writes
 * the toJson result of each JsonSerializable in order.
 */
package app.util.json

import app.json.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

object JsonArrays {

    /**
     * Reads every entry as an object, in array order. An entry that is not an object throws
     * JSONException.
     */
    fun toIterable(jsonArray: JSONArray): Iterable<JSONObject> =
        (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }

    /**
     * Empty items give an empty array.
     */
    fun toJsonArray(items: Iterable<JsonSerializable>): JSONArray =
        JSONArray().apply { items.forEach { put(it.toJson()) } }
}
