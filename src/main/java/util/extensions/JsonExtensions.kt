/*
 * Small conversions between JSON arrays and Kotlin lists, plus an equality check for JSON objects
 * that compares values as text.
 */
package util.extensions

import app.util.json.JsonArrays
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copies the strings into the array in list order.
 */
fun List<String>.toJsonArray(): JSONArray = JSONArray(this)

fun toJsonObjects(jsonArray: JSONArray): List<JSONObject> = JsonArrays.toIterable(jsonArray).toList()

/**
 * getString turns a non-string entry, such as the number 3, into "3".
 */
fun toStringList(jsonArray: JSONArray): List<String> = (0 until jsonArray.length()).map { jsonArray.getString(it) }

/**
 * Same keys with the same values, compared as text. A null [other] is never the same.
 */
fun JSONObject.isSame(other: JSONObject?): Boolean =
    other != null && length() == other.length() && keys().asSequence().all { other.opt(it)?.toString() == get(it).toString() }
