/*
 * A touch point with its pointer id that round-trips through JSON. toJson writes id, x and y, and
 * the TouchParser companion reads the same keys back.
 */
package app.touch.event

import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class Touch(
    var id: Int,
    var x: Float,
    var y: Float
) : JsonSerializable {

    companion object TouchParser : JsonDeserializer<Touch> {

        override fun fromJson(json: JSONObject): Touch =
            Touch(json.getInt("id"), json.getDouble("x").toFloat(), json.getDouble("y").toFloat())
    }

    /**
     * Floats go out as doubles and are narrowed back on reading, so a value such as 1.5f returns
     * unchanged.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("x", x.toDouble())
        json.put("y", y.toDouble())
        return json
    }
}
