/*
 * Builds the identify request body from what LocalStorage holds when the task runs. A delayed run
 * therefore sends the latest identifier and properties, not the values present when it was posted.
 */
package analytics.identify

import recorder.sdk.core.internal.api.handlers.UploadApiHandler
import recorder.sdk.core.internal.util.LocalStorage
import org.json.JSONObject

/**
 * Posted by IdentificationManager: sends the stored identifier and user properties to the server.
 * The request itself runs on the upload handler's thread.
 */
internal object IdentifyTask : Runnable {

    /**
     * Created on the first run, so its executor thread starts only once an identify is actually
     * sent.
     */
    private val uploadApiHandler: UploadApiHandler by lazy { UploadApiHandler() }

    override fun run() {
        val json = JSONObject()
        // JSONObject.put with a null value removes the key, so an unset identifier or property
        // group is left out of the body.
        json.put("userId", LocalStorage.userIdentifier)
        json.put("immutableProperties", LocalStorage.immutableUserProperties)
        json.put("mutableProperties", LocalStorage.mutableUserProperties)
        uploadApiHandler.identify(json)
    }
}
