/*
 * Writes to Logcat: exceptions at error level with their stack trace, and file lists at debug
 * level, each prefixed by the aspect.
 */
package recorder.sdk.core.internal.util

import android.util.Log
import util.annotations.LogAspect
import java.io.File

internal object Logger {

    fun logException(aspect: LogAspect, tag: String, e: Exception) {
        Log.e(tag, "[$aspect] ${e.message}", e)
    }

    /**
     * [format] takes the files' names in its one %s.
     */
    fun logFiles(aspect: LogAspect, tag: String, files: List<File>, format: String) {
        // Example: the format "Uploading %s" with files a.json and b.json logs "Uploading a.json,
        // b.json".
        Log.d(tag, "[$aspect] " + String.format(format, files.joinToString { it.name }))
    }
}
