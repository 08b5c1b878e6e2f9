/*
 * Models the running session and gives read access to it and to the stored settings. Session holds
 * the name, record order and start time, plus a background flag that another thread may set.
 * SessionHandler keeps no state of its own and answers every query from SdkContext.session and
 * LocalStorage.sessionConfig, so all instances agree.
 */
package recorder.sdk.core.internal.analytics

import analytics.event.annotations.EventTrackingMode
import core.SdkContext
import recorder.sdk.core.internal.util.LocalStorage

/**
 * A running session. Its key is its record order; isBackground follows the host's activities.
 */
internal class Session(val sessionName: String, val recordOrder: Int, val startTime: Long) {

    val key: String get() = recordOrder.toString()

    @Volatile
    var isBackground = true
}

/**
 * Every instance sees the one session that SdkContext.setup started.
 */
internal class SessionHandler {

    /**
     * Empty until setup has run.
     */
    val sessionName: String get() = SdkContext.session?.sessionName ?: ""

    val sessionStartTime: Long get() = SdkContext.session?.startTime ?: 0L

    /**
     * An empty key or the session's name finds the running session.
     */
    fun getSession(key: String): Session? = SdkContext.session?.takeIf { key.isEmpty() || key == it.sessionName }

    /**
     * Throws IllegalStateException, with the key in its message, when no session matches.
     */
    fun getMemoryCachedSession(key: String): Session = checkNotNull(getSession(key)) { "No session in memory for [$key]" }

    /**
     * Throws before setup, because the empty key then finds no session.
     */
    fun getSessionId(): Int = getMemoryCachedSession("").recordOrder

    /**
     * Record-order folders are named by their number.
     */
    fun isSessionFile(name: String): Boolean = name.toIntOrNull() != null

    /**
     * Every mask except 0b111 counts as restricted, NO_TRACKING included. With no stored settings
     * the mask is full, so nothing is restricted.
     */
    fun isRestricted(): Boolean = LocalStorage.trackingMask() != EventTrackingMode.FULL_TRACKING.code

    fun isEnabled(): Boolean = getSession("") != null

    /**
     * False when no settings are stored.
     */
    fun isSessionCaching(): Boolean = LocalStorage.sessionConfig?.sessionCaching == true

    fun isUploadAllowed(): Boolean = LocalStorage.sessionConfig?.api == true
}
