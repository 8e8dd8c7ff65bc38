package app.torverel.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import app.torverel.stubs.ApiStub
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Names and types of picked files, content://picked/<name> (a null type: unknown); their bytes come from the shadow resolver. */
class PickedFiles : ContentProvider() {
    /**
     * Shared across all instances and tests in the process. A name never put reads as null, the
     * same as a name put with an unknown type.
     */
    companion object { val types = HashMap<String, String?>() }
    override fun onCreate() = true
    override fun getType(uri: Uri) = types[uri.lastPathSegment]
    /**
     * Ignores the projection, selection and sort arguments. Every query returns one row with only
     * DISPLAY_NAME, set to the URI's last path segment, and offers no SIZE column.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are refused: insert gives null, and delete and update touch no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class UploadsTest : AppTest() {
    /**
     * Read on each use, so it always comes from the current activity's context.
     */
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(compose.activity)!!
    private val uploadDir get() = File(compose.activity.filesDir, "uploads")

    @Before
    fun provider() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    }

    /**
     * If size is positive, the file is only extended to that length with setLength and the bytes
     * argument is ignored. Otherwise the bytes are written, by default the UTF-8 bytes of the
     * name.
     */
    private fun pick(name: String, mime: String?, size: Long = 0, bytes: ByteArray = name.toByteArray()): Uri {
        val file = File(compose.activity.cacheDir, name)
        if (size > 0) RandomAccessFile(file, "rw").use { it.setLength(size) } else file.writeBytes(bytes)
        PickedFiles.types[name] = mime
        // The supplier opens a new stream on each call, so the app can read the same URI more than
        // once.
        return Uri.parse("content://picked/$name").also { shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }

    /**
     * Takes the stub's lock because its server threads change the same map.
     */
    private fun stored(eventId: String, name: String) = synchronized(stubs.api) {
        stubs.api.media.values.firstOrNull { it.optString("eventId") == eventId && it.optString("fileName") == name }
    }

    @Test
    fun uploadsPickedFilesAndAnnouncesThemWhileBadOnesFail() {
        signIn()
        val event = createAndOpenEvent()
        model.navigateEventSection("media")
        until { state.mediaLoaded && state.sectionLoading.isEmpty() }
        // grande.jpg is 20 << 20 plus 1, that is 20971521 bytes, one byte over the 20 MiB size the
        // error text refers to. raro.bin has no type. Only boda.jpg, 5000 bytes, should be queued,
        // hence the wait for exactly one upload.
        model.uploadMany(listOf(pick("grande.jpg", "image/jpeg", size = (20L shl 20) + 1), pick("boda.jpg", "image/jpeg", bytes = ByteArray(5000) { it.toByte() }), pick("raro.bin", null)))
        until { !state.busy && state.uploads.size == 1 }
        // Both rejections are reported together in one error message.
        assertTrue(state.error!!.contains(text(R.string.event_archivo_superior_limite)))
        assertTrue(state.error!!.contains(text(R.string.event_tipo_de_archivo_desconocido)))
        assertEquals("enqueued", state.uploads.single().state)
        driver.setAllConstraintsMet(state.uploads.single().id)
        until { state.uploads.single().state == "succeeded" }
        assertEquals(100, state.uploads.single().progress)
        assertEquals("boda.jpg", state.uploads.single().fileName)
        val media = stored(event.id, "boda.jpg")!!
        assertEquals("ready", media.getString("status"))
        // The stub keeps the file under the media id as (MIME type, bytes). All 5000 bytes must
        // have arrived.
        assertEquals(5000, stubs.api.files.getValue(media.getString("id")).second.size)
        // Moves the main looper's clock forward six seconds before waiting for the notice and the
        // refreshed gallery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        until { state.notice == text(R.string.event_tu_archivo_ya_esta_disponible_en_la_galeria) && state.media.any { it.id == media.getString("id") } }
        // A successful upload leaves no journal file under its key.
        assertFalse(File(uploadDir, "${state.uploads.single().key}.json").exists())
    }

    @Test
    fun cancelRemovesAnUploadAndRetryResendsAFailedOne() {
        signIn()
        val event = createAndOpenEvent()
        model.uploadMany(listOf(pick("cancelada.jpg", "image/jpeg")))
        until { !state.busy && state.uploads.size == 1 }
        val cancelled = state.uploads.single()
        // The upload is cancelled before its constraints are met, so nothing reaches the stub. The
        // last assertion confirms no cancelada.jpg was stored.
        model.cancelUpload(cancelled.id, cancelled.key)
        until { state.uploads.isEmpty() }
        assertFalse(File(uploadDir, "${cancelled.key}.json").exists())

        model.uploadMany(listOf(pick("caducada.jpg", "image/jpeg")))
        until { !state.busy && state.uploads.size == 1 }
        val failing = state.uploads.single()
        // The key follows the stub's "eventId|userId|idempotencyKey" form, with the upload's key
        // as the idempotency key. A reservation planted in the "expired" state makes the stub
        // refuse the reservation with reservation_terminal.
        val reservation = "${event.id}|${state.meId}|${failing.key}"
        synchronized(stubs.api) { stubs.api.uploads[reservation] = ApiStub.Upload("x", event.id, state.meId, 1, "").apply { this.state = "expired" } }
        // Allows up to 30 seconds and marks the constraints met again on every poll, until the
        // upload shows as failed.
        until(30_000) { driver.setAllConstraintsMet(failing.id); state.uploads.single().state == "failed" }
        assertEquals(text(R.string.upload_la_reserva_caduco_selecciona_el_archivo_de_nuevo), state.uploads.single().error)
        assertTrue(state.uploads.single().retryable)
        // Removes the planted reservation, so the retry can reserve afresh.
        synchronized(stubs.api) { stubs.api.uploads.remove(reservation) }
        model.retryUpload(failing.key)
        // A retry adds a second entry with a new work id but the same key. Only that new work is
        // released.
        until { state.uploads.size == 2 }
        driver.setAllConstraintsMet(state.uploads.first { it.id != failing.id }.id)
        until { state.uploads.any { it.key == failing.key && it.state == "succeeded" } }
        assertEquals("ready", stored(event.id, "caducada.jpg")!!.getString("status"))
        assertTrue(stored(event.id, "cancelada.jpg") == null)
    }

    @Test
    fun recoversAStagedUploadAfterRestart() {
        signIn()
        val event = createAndOpenEvent()
        // A random UUID serves both as the journal key and, through UUID.fromString, as the id of
        // the work to release after restart.
        val key = UUID.randomUUID().toString()
        val journal = UploadJournal(uploadDir.apply { mkdirs() }, key)
        // The staged bytes, three of them, are written before initialize records the event, user,
        // session, name and type.
        journal.file.writeBytes(byteArrayOf(1, 2, 3))
        journal.initialize(event.id, state.meId, model.client.sessionId!!, "recuperada.png", "image/png")
        ActivityScenario.launch(MainActivity::class.java).use { restarted ->
            lateinit var again: TorverelViewModel
            // onActivity runs on the main thread before returning, so `again` is assigned before
            // the first wait reads it.
            restarted.onActivity { again = ViewModelProvider(it)[TorverelViewModel::class.java] }
            until { again.state.value.uploads.any { it.key == key } }
            driver.setAllConstraintsMet(UUID.fromString(key))
            until { again.state.value.uploads.single { it.key == key }.state == "succeeded" }
        }
        assertEquals("ready", stored(event.id, "recuperada.png")!!.getString("status"))
        // Once the recovered upload succeeds, its staged file is deleted.
        assertFalse(journal.file.exists())
    }
}
