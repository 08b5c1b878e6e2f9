/*
 * Whether a view is starting or stopping; it is passed with navigation tracking.
 */
package analytics.video.model.annotation

enum class ViewState {
    START,
    STOP
}
