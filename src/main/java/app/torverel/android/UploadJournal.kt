/*
 * Keeps one upload's metadata as a JSON object in memory, mirrored to an AtomicFile named after
 * the key. Construction loads any saved record, or starts empty if none exists. Call initialize
 * once on a new key before reading the identifying properties, because getString throws
 * JSONException for missing keys. Each setter changes the object and rewrites the whole file.
 */
package app.torverel.android

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class UploadJournal(
    private val directory: File,
    val key: String,
) {
    private val storage = AtomicFile(File(directory, "$key.json"))
    private var data: JSONObject

    val eventId: String get() = data.getString("eventId")
    val ownerId: String get() = data.getString("ownerId")
    val sessionId: String get() = data.getString("sessionId")
    val name: String get() = data.getString("name")
    val mime: String get() = data.getString("mime")
    /**
     * optString gives an empty string for a missing key, so an unset or blank id reads as null.
     */
    val mediaId: String? get() = data.optString("mediaId").takeIf { it.isNotBlank() }
    val putComplete: Boolean get() = data.optBoolean("putComplete")
    val lastError: String get() = data.optString("lastError")

    init {
        data = try {
            storage.openRead().bufferedReader().use { reader ->
                JSONObject(reader.readText())
            }
        } catch (_: FileNotFoundException) {
            // Only a missing file is treated as a fresh record; malformed contents still throw
            // JSONException from the constructor.
            JSONObject()
        }
    }

    val file: File get() = File(directory, "$key.data")

    fun initialize(eventId: String, ownerId: String, sessionId: String, name: String, mime: String) {
        // Throws IllegalStateException rather than overwrite a record that already exists on disk.
        check(!storage.baseFile.exists())
        data = JSONObject()
            .put("eventId", eventId).put("ownerId", ownerId).put("sessionId", sessionId)
            .put("name", name).put("mime", mime)
        persist()
    }

    @Throws(IOException::class, JSONException::class)
    fun saveReservation(id: String) {
        data.put("mediaId", id)
        persist()
    }

    @Throws(IOException::class, JSONException::class)
    fun markPutComplete() {
        data.put("putComplete", true)
        persist()
    }

    @Throws(IOException::class, JSONException::class)
    fun saveError(message: String) {
        data.put("lastError", message)
        persist()
    }

    fun delete() {
        // Removes the payload file along with the metadata record.
        file.delete()
        storage.delete()
    }

    @Throws(IOException::class)
    private fun persist() {
        val output = storage.startWrite()
        // finishWrite commits the new contents atomically; on failure, failWrite discards the
        // partial output and the exception is rethrown.
        try {
            output.write(data.toString().toByteArray())
            storage.finishWrite(output)
        } catch (failure: Exception) {
            storage.failWrite(output)
            throw failure
        }
    }
}
