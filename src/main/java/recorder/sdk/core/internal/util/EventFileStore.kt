/*
 * Maps sessions and record orders to paths under the app's files directory, and reads and writes
 * event lists as JSON arrays. The getters only build paths and, when asked, create the parent
 * folders or the target itself. loadEvents, saveEvents and deleteFile share one lock on this
 * object, so a read, an append and a delete never interleave. UploadApiHandler calls deleteFile
 * once a server accepts an upload.
 */
package recorder.sdk.core.internal.util

import analytics.event.model.Event
import core.SdkContext
import org.json.JSONArray
import java.io.File

/**
 * Event files under the host's files dir. A session's events go to events/<session>/<record
 * order>/, a new file for each write; its cache goes to cache/<session>/<record order>.json.
 * [createFolder] makes the parent folders, createFile the file or folder itself.
 */
internal object EventFileStore {

    /**
     * Example: session s1 with record order 0 gives filesDir/events/s1/0; without a record order,
     * the session folder itself.
     */
    fun getSessionFolder(createFolder: Boolean, createFile: Boolean, sessionName: String, recordOrder: String? = null): File {
        val sessionFolder = File(File(SdkContext.context.filesDir, "events"), sessionName)
        val folder = if (recordOrder == null) sessionFolder else File(sessionFolder, recordOrder)
        return prepare(folder, createFolder, createFile, true)
    }

    fun getEventsFile(createFileIfNotExist: Boolean, sessionName: String, sessionKey: String): File {
        // The folder is not created here; createFolder in prepare makes it as the parent of the
        // new file.
        val folder = getSessionFolder(false, false, sessionName, sessionKey)
        // Named by a fresh UUID on each call, so each call returns a different file.
        return prepare(File(folder, "${IdGenerator.generateId()}.json"), true, createFileIfNotExist, false)
    }

    fun getSessionCacheFile(createFolder: Boolean, createFile: Boolean, sessionName: String, recordOrder: String? = null): File {
        val folder = File(File(SdkContext.context.filesDir, "cache"), sessionName)
        return if (recordOrder == null) {
            prepare(folder, createFolder, createFile, true)
        } else {
            prepare(File(folder, "$recordOrder.json"), createFolder, createFile, false)
        }
    }

    /**
     * Returns the same path as the cache file for that record order, and never creates the file
     * itself.
     */
    fun getSessionEventsFile(createFolder: Boolean, sessionName: String, sessionKey: String): File =
        getSessionCacheFile(createFolder, false, sessionName, sessionKey)

    /**
     * A folder gives the events of every file in it; a missing or empty file gives none.
     */
    @Synchronized
    fun loadEvents(file: File): List<Event> =
        if (file.isDirectory) {
            // Recurses into subfolders; the lock is reentrant, so the nested calls are allowed. A
            // null listing counts as empty.
            file.listFiles().orEmpty().flatMap { loadEvents(it) }
        } else if (file.length() > 0) {
            // Null entries from fromJsonArray are dropped, but text that is not a JSON array
            // throws and fails the whole load.
            Event.fromJsonArray(JSONArray(file.readText())).filterNotNull()
        } else {
            emptyList()
        }

    /**
     * Adds the events to what the file already holds.
     */
    @Synchronized
    fun saveEvents(file: File, events: List<Event>) {
        // Reads and then rewrites the whole file, so each append costs the file's full size. The
        // lock keeps two concurrent saves from losing each other's events.
        val json = if (file.length() > 0) JSONArray(file.readText()) else JSONArray()
        events.forEach { json.put(it.toJson()) }
        // Creates any missing folders, so a path from the getters works without createFolder.
        file.parentFile?.mkdirs()
        file.writeText(json.toString())
    }

    @Synchronized
    fun deleteFile(file: File) {
        // Works for a single file or a whole folder tree.
        file.deleteRecursively()
    }

    /**
     * createFolder makes the parents and createFile makes the target, as a folder or an empty
     * file. An existing target is left as it is.
     */
    private fun prepare(file: File, createFolder: Boolean, createFile: Boolean, isFolder: Boolean): File {
        if (createFolder) file.parentFile?.mkdirs()
        if (createFile) {
            if (isFolder) file.mkdir() else file.createNewFile()
        }
        return file
    }
}
