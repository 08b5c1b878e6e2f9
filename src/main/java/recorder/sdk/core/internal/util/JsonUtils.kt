/*
 * Helpers that build and combine JSONObjects: from a Bundle, from text, with normalized keys, or
 * by merging several objects in order.
 */
package recorder.sdk.core.internal.util

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

internal object JsonUtils {

    /**
     * The suppression covers the deprecated Bundle.get. A null bundle gives null and an empty
     * bundle gives an empty object, while JSONObject.wrap turns collections and arrays into JSON.
     */
    @Suppress("DEPRECATION")
    fun bundleToJson(bundle: Bundle?): JSONObject? {
        if (bundle == null) return null
        val json = JSONObject()
        for (key in bundle.keySet()) {
            json.put(key, JSONObject.wrap(bundle.get(key)))
        }
        return json
    }

    /**
     * Null for text that is not a JSON object.
     */
    fun stringToJson(jsonString: String): JSONObject? =
        try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            null
        }

    /**
     * Keys are trimmed and lower-cased, values are kept as text.
     */
    fun normalize(json: JSONObject): JSONObject {
        val normalized = JSONObject()
        for (key in json.keys()) {
            // Example: key " Plan " with value 3 becomes "plan": "3". Keys that differ only in
            // case or spacing collapse into one, and the last one read wins.
            normalized.put(key.trim().lowercase(), json.get(key).toString())
        }
        return normalized
    }

    /**
     * Merges the objects in order, skipping nulls. With [keepExisting], keys that are already set
     * keep their values; without it, later values replace earlier ones.
     */
    fun mergeJson(jsons: List<JSONObject?>, keepExisting: Boolean): JSONObject {
        val merged = JSONObject()
        for (json in jsons.filterNotNull()) {
            for (key in json.keys()) {
                // Example: merging {a:1} then {a:2,b:3} gives {a:1,b:3} with keepExisting, and
                // {a:2,b:3} without it.
                if (!keepExisting || !merged.has(key)) merged.put(key, json.get(key))
            }
        }
        return merged
    }

    fun mergeJson(previous: JSONObject?, next: JSONObject, keepExisting: Boolean): JSONObject =
        mergeJson(listOf(previous, next), keepExisting)
}
