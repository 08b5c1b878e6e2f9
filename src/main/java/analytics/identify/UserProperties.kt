/*
 * Collects user properties through chained put calls into two separate JSON objects, which
 * toJSONObjectPair hands on as an (immutable, mutable) pair.
 */
package analytics.identify

import org.json.JSONObject

/**
 * User properties that a caller fills, each immutable or mutable.
 */
class UserProperties {

    private val immutableProperties = JSONObject()
    private val mutableProperties = JSONObject()

    /**
     * A repeated key in the same group takes the last value; the same key may also sit in both
     * groups.
     */
    fun put(key: String, value: String, immutable: Boolean = false): UserProperties {
        (if (immutable) immutableProperties else mutableProperties).put(key, value)
        return this
    }

    /**
     * Returns the same objects this instance holds, so later puts show up in a pair that was
     * already handed out.
     */
    internal fun toJSONObjectPair(): Pair<JSONObject, JSONObject> = Pair(immutableProperties, mutableProperties)
}
