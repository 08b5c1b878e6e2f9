/*
 * Writes debug messages to Logcat, with the aspect in brackets before the message.
 */
package recorder.sdk.core.internal.util

import android.util.Log
import util.annotations.LogAspect

internal object DebugLogger {

    fun log(aspect: LogAspect, tag: String, message: String) {
        Log.d(tag, "[$aspect] $message")
    }
}
