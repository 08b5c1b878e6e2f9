/*
 * A view's rectangle, as an integer position and size, that round-trips through JSON under the
 * keys x, y, width and height.
 */
package app.touch.event

import app.json.JsonDeserializer
import app.json.JsonSerializable
import org.json.JSONObject

data class ViewFrame(
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int
) : JsonSerializable {

    companion object ViewFrameParser : JsonDeserializer<ViewFrame> {

        /**
         * getInt throws JSONException when a key is missing, so all four keys must be present.
         */
        override fun fromJson(json: JSONObject): ViewFrame =
            ViewFrame(json.getInt("x"), json.getInt("y"), json.getInt("width"), json.getInt("height"))
    }

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("x", x)
        json.put("y", y)
        json.put("width", width)
        json.put("height", height)
        return json
    }
}
