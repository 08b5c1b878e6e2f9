/*
 * Stores the user identifier and user properties in LocalStorage and schedules an identify request
 * when one of them changes. Every property setter goes through applyUserProperties, which merges
 * into the mutable or immutable store, clears the dirty flag and calls callIdentify. callIdentify
 * checks the feature gate and session config. It then debounces on a main-thread Handler, so a
 * burst of changes yields one delayed IdentifyTask.
 */
package analytics.identify

import control.FeatureChecker
import recorder.sdk.core.internal.util.DebugLogger
import recorder.sdk.core.internal.util.JsonUtils
import recorder.sdk.core.internal.util.LocalStorage
import util.extensions.isSame
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import util.annotations.LogAspect
import org.json.JSONObject

internal class IdentificationManager {

    /**
     * Because this handler posts through the main looper, IdentifyTask runs on the main thread
     * whatever thread the setter was called from.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * @param identifier user identifier
     */
    fun setUserIdentifier(identifier: String) {

        DebugLogger.log(LogAspect.PRIVATE, "Identification", "setUserIdentifier() called with: identifier = [$identifier]")

        // The check runs before storage, so this method never replaces the stored identifier with
        // a blank value.
        if (identifier.isBlank()) {
            DebugLogger.log(LogAspect.PUBLIC, "Identification", "User identifier cannot be empty/blank!")
            return
        }

        // Setting the same identifier again stores nothing and schedules no request.
        if (identifier != LocalStorage.userIdentifier) {
            LocalStorage.userIdentifier = identifier

            LocalStorage.isUserPropertiesDirty = false

            callIdentify()
        }
    }

    fun setUserPropertiesFromBundle(bundle: Bundle, immutable: Boolean) {
        applyUserProperties(JsonUtils.bundleToJson(bundle), immutable)
    }

    fun setUserPropertiesFromString(jsonString: String, immutable: Boolean) {
        applyUserProperties(JsonUtils.stringToJson(jsonString), immutable)
    }

    fun setUserProperties(properties: UserProperties) {
        // Mutable properties are applied before immutable ones. Each call may reach callIdentify,
        // but the debounce collapses both into one request.
        val (immutableProperties, mutableProperties) = properties.toJSONObjectPair()

        applyUserProperties(mutableProperties, false)
        applyUserProperties(immutableProperties, true)
    }

    fun setUserProperty(key: String, value: String, immutable: Boolean) {
        JSONObject().apply {
            put(key, value)

            applyUserProperties(this, immutable)
        }
    }

    /**
     * @param userProperties new user properties
     * @param immutable [Boolean] true for adding & changing [LocalStorage.immutableUserProperties]
     * and false for adding & changing [LocalStorage.mutableUserProperties]
     */
    internal fun applyUserProperties(userProperties: JSONObject?, immutable: Boolean) {

        DebugLogger.log(LogAspect.PRIVATE, "Identification", "setUserProperties() called with: userProperties = [$userProperties], immutable = [$immutable]")

        if (userProperties == null) {
            DebugLogger.log(LogAspect.PUBLIC, "Identification", "User properties cannot be null/empty!")
            return
        }

        // The change check below compares the raw input, while the merge stores the normalized
        // form.
        val normalized = JsonUtils.normalize(userProperties)

        if (immutable) {
            // Immutable

            val prevImmutableProperties = LocalStorage.immutableUserProperties
            // A merge into the stored set happens only when isSame reports a difference; identical
            // input does nothing.
            if (!userProperties.isSame(prevImmutableProperties)) {
                // We have different user properties

                DebugLogger.log(LogAspect.PRIVATE, "Identification", "Immutable user properties updated.")

                LocalStorage.immutableUserProperties = JsonUtils.mergeJson(prevImmutableProperties, normalized, immutable)

                LocalStorage.isUserPropertiesDirty = false

                callIdentify()
            }
        } else {
            // Mutable

            val prevMutableProperties = LocalStorage.mutableUserProperties
            if (!userProperties.isSame(prevMutableProperties)) {
                // We have different user properties

                DebugLogger.log(LogAspect.PRIVATE, "Identification", "Mutable user properties updated.")

                LocalStorage.mutableUserProperties = JsonUtils.mergeJson(prevMutableProperties, normalized, immutable)

                LocalStorage.isUserPropertiesDirty = false

                callIdentify()
            }
        }
    }

    private fun callIdentify() {
        DebugLogger.log(LogAspect.PRIVATE, "Identification", "callIdentify() called")

        // With the feature disabled, changes stay in LocalStorage but nothing is scheduled.
        if (!FeatureChecker.isEnabled()) {
            return
        }

        val config = LocalStorage.sessionConfig
        // Scheduling happens only when a session config exists with api set. Pending tasks are
        // cancelled before posting, so changes at 0 ms and 500 ms produce a single IdentifyTask at
        // 1250 ms.
        if (config != null && config.api) {
            // Cancel previous identify calls
            handler.removeCallbacksAndMessages(null)

            // Call the new identify request in a period of time
            handler.postDelayed(IdentifyTask, IDENTIFY_REQUEST_DISPATCH_DELAY)
        }
    }

    private companion object {
        /**
         * Debounce window in milliseconds, passed to postDelayed.
         */
        private const val IDENTIFY_REQUEST_DISPATCH_DELAY = 750L
    }

}
