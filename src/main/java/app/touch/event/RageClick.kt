package app.touch.event

/**
 * Repeated taps on one view: which view, where, and how many taps.
 */
data class RageClick(val viewName: String, val x: Float, val y: Float, val count: Int)
