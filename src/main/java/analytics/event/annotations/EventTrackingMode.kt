/*
 * Names the masks that SessionConfig.trackingMask may hold. Any mask other than FULL_TRACKING
 * makes SessionHandler.isRestricted true.
 */
package analytics.event.annotations

/**
 * A tracking mask holds one bit for each category that is tracked: rage clicks (1), user
 * interactions (2) and navigation (4). Each IGNORE_ code is the full mask less its own bit.
 */
enum class EventTrackingMode(val code: Int) {
    FULL_TRACKING(0b111),
    NO_TRACKING(0),
    IGNORE_RAGE_CLICKS(0b110),
    IGNORE_USER_INTERACTION(0b101),
    IGNORE_NAVIGATION_INTERACTION(0b011)
}
