package app.touch.event

/**
 * The view that a user interacted with.
 */
data class InteractionTarget(val viewName: String)
