/*
 * Gives random UUID strings, used here for session names and event file names.
 */
package recorder.sdk.core.internal.util

import java.util.UUID

internal object IdGenerator {

    fun generateId(): String = UUID.randomUUID().toString()
}
