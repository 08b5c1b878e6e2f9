/*
 * A single check of whether SdkContext.setup has run, judged by the session that setup sets.
 */
package control

import core.SdkContext

internal object FeatureChecker {

    /**
     * The library is set up and its session is running.
     */
    fun isEnabled(): Boolean = SdkContext.session != null
}
