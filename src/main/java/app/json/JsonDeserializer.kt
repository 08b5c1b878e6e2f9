/*
 * Builds a T from a JSON object; the companions of the JSON models implement it.
 */
package app.json

import org.json.JSONObject

interface JsonDeserializer<T> {
    fun fromJson(json: JSONObject): T
}
