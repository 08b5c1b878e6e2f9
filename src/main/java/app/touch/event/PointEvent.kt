/*
 * Represents a 2D point built from raw coordinates, from a MotionEvent, or from a TouchLocation,
 * and parses one from a JSON object with x and y.
 */
package app.touch.event

import android.graphics.PointF
import android.view.MotionEvent
import app.touch.gesture.TouchLocation
import app.json.JsonDeserializer
import app.util.geometry.PointBase
import org.json.JSONObject

class PointEvent(x: Float, y: Float) : PointBase(x, y) {

    /**
     * MotionEvent's x and y give the first pointer's coordinates, so other pointers are ignored.
     */
    constructor(event: MotionEvent) : this(event.x, event.y)

    constructor(location: TouchLocation) : this(location.x, location.y)

    companion object PointEventParser : JsonDeserializer<PointF> {

        override fun fromJson(json: JSONObject): PointEvent {
            val x = json.getDouble("x")
            val y = json.getDouble("y")
            // Values read as doubles are narrowed to Float, which can lose precision.
            return PointEvent(x.toFloat(), y.toFloat())
        }
    }
}
