/*
 * Writes a value as a JSONObject; JsonArrays.toJsonArray collects such values into arrays.
 */
package app.json

import org.json.JSONObject

interface JsonSerializable {
    fun toJson(): JSONObject
}
