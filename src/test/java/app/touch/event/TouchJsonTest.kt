/*
 * Robolectric tests that KeyboardEvent, Multitouch and PointEvent come back equal after toJson
 * then fromJson. They also check that fromJson throws JSONException when time is missing and that
 * a PointEvent built from a MotionEvent keeps its position.
 */
package app.touch.event

import android.view.MotionEvent
import app.touch.gesture.TouchLocation
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchJsonTest {

    @Test
    fun touchModelsRoundTrip() {
        val keyboard = KeyboardEvent("show", ViewFrame(0, 1200, 1080, 700), 42)
        val multitouch = Multitouch(listOf(Touch(0, 1.5f, 2f), Touch(1, 30f, 40.25f)), 43)
        val point = PointEvent(TouchLocation(3.5f, 4f))

        assertEquals(keyboard, KeyboardEvent.fromJson(keyboard.toJson()))
        assertEquals(multitouch, Multitouch.fromJson(multitouch.toJson()))
        assertEquals(point, PointEvent.fromJson(point.toJson()))
    }

    @Test
    fun aMissingTimeThrows() {
        // Built from a real event's JSON with only time removed, so the missing time is the sole
        // reason for the expected throw.
        val keyboard = KeyboardEvent("hide", ViewFrame(0, 0, 1, 1)).toJson().apply { remove("time") }
        val multitouch = JSONObject().put("touches", org.json.JSONArray())
        assertThrows(JSONException::class.java) { KeyboardEvent.fromJson(keyboard) }
        assertThrows(JSONException::class.java) { Multitouch.fromJson(multitouch) }
    }

    @Test
    fun pointEventTakesTheMotionEventsPosition() {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, so 12 and
        // 34 are the position PointEvent should read.
        val motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0)
        val point = PointEvent(motionEvent)
        assertEquals(12f, point.x)
        assertEquals(34f, point.y)
    }
}
