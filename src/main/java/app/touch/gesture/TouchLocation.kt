/*
 * A touch position held as an immutable pair of float coordinates.
 */
package app.touch.gesture

data class TouchLocation(val x: Float, val y: Float)
