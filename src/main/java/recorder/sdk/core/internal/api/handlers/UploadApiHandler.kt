/*
 * Sends JSON bodies by HTTP POST to paths under the configured base URL. uploadEvents and identify
 * both go through post. post builds a task that opens the connection, writes the body, and runs a
 * callback only on a 2xx answer. The task runs either on this handler's single daemon thread or
 * directly on the caller's thread. The base URL is read from LocalStorage when the task runs, not
 * when it is queued.
 */
package recorder.sdk.core.internal.api.handlers

import recorder.sdk.core.internal.api.model.EventsBatch
import recorder.sdk.core.internal.util.EventFileStore
import recorder.sdk.core.internal.util.LocalStorage
import recorder.sdk.core.internal.util.Logger
import recorder.sdk.core.internal.util.concurrent.executor.ExecutorFactory
import util.annotations.LogAspect
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs to the analytics server at the base URL from the settings, on its own thread unless
 * [synchronous] asks for the caller's.
 */
internal class UploadApiHandler {

    /**
     * A single thread, so requests queued on one handler are sent one at a time, in order.
     */
    private val executor = ExecutorFactory.createScheduledExecutor(1, "upload")

    /**
     * Once the server answers 2xx, [file] (a file or folder) and [files] are deleted; otherwise
     * they stay for the next flush.
     */
    fun uploadEvents(file: File?, files: Array<File>?, batch: EventsBatch, synchronous: Boolean, recordOrder: String, sessionName: String) {
        // Example: session s1 with record order 0 posts to the base URL plus sessions/s1/0/events.
        post("sessions/$sessionName/$recordOrder/events", batch.toJson(), synchronous) {
            file?.let { EventFileStore.deleteFile(it) }
            files?.forEach { EventFileStore.deleteFile(it) }
        }
    }

    fun identify(json: JSONObject) {
        post("identify", json, false) {}
    }

    private fun post(path: String, body: JSONObject, synchronous: Boolean, onUploaded: () -> Unit) {
        val task = Runnable {
            // With no stored settings, the task ends without a request or a log.
            val baseUrl = LocalStorage.sessionConfig?.baseUrl ?: return@Runnable
            try {
                // Trailing slashes are trimmed from the base, so a base ending in / and the path
                // identify join with a single slash.
                val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode sends the request. Any answer outside 2xx skips the
                // callback, so the files stay, and nothing is logged.
                if (connection.responseCode in 200..299) onUploaded()
                connection.disconnect()
            } catch (e: IOException) {
                // Connect, write and read failures are logged here; the callback does not run, so
                // the files stay for the next flush.
                Logger.logException(LogAspect.PRIVATE, TAG, e)
            }
        }
        // With synchronous set, the caller blocks until the request finishes or a 10 s connect or
        // read timeout ends it.
        if (synchronous) task.run() else executor.execute(task)
    }

    private companion object {
        private const val TAG = "UploadApiHandler"
        private const val TIMEOUT_MILLIS = 10_000
    }
}
