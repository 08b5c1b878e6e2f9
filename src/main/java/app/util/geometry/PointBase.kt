/*
 * Adds JSON output to Android's PointF, so subclasses can be written as points.
 */
package app.util.geometry

import android.graphics.PointF
import app.json.JsonSerializable
import org.json.JSONObject

/**
 * A point that writes the "x" and "y" that PointEventParser reads.
 */
open class PointBase(x: Float, y: Float) : PointF(x, y), JsonSerializable {

    override fun toJson(): JSONObject {
        val json = JSONObject()
        // Widened to double because JSONObject has no put for float.
        json.put("x", x.toDouble())
        json.put("y", y.toDouble())
        return json
    }
}
