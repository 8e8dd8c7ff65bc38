package app.torverel.android

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client: TorverelClient = TorverelClient.get(application)
    private val work = WorkManager.getInstance(application)
    private val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    fun revokeWallToken(token: String) {
        act {
            val event = requireNotNull(mutable.value.selected)
            io {
                client.post(
                    "/events/${event.id}/wall-token/revoke",
                    JSONObject().put("token", accessTokenFromInput(getApplication<Application>(), token))
                )
            }
            // The token is cleared only after the revoke request succeeds.
            mutable.update {
                it.copy(
                    notice = getApplication<Application>().getString(R.string.event_acceso_al_muro_revocado),
                    wallToken = null
                )
            }
        }
    }

    fun closeManagedEvent() {
        act {
            val event = requireNotNull(mutable.value.selected)
            val value = io { client.post("/events/${event.id}/close", JSONObject()) }
            mutable.update {
                it.copy(
                    notice = getApplication<Application>().getString(R.string.event_evento_cerrado),
                    selected = event(value.getJSONObject("event"), event.role)
                )
            }
            // The events list is refreshed after the selected event has been replaced with the
            // closed one.
            refreshEventsInternal()
        }
    }

    fun reportError(message: String) {
        mutable.update { it.copy(error = message) }
    }

    fun upload(uri: Uri) {
        uploadMany(listOf(uri))
    }

    fun uploadMany(uris: List<Uri>) {
        // Files are staged one after another; the first failure stops the rest of the list.
        act { uris.forEach { stageUpload(it) } }
    }

    private suspend fun stageUpload(uri: Uri) {
        val event = requireNotNull(mutable.value.selected)
        // A blank id counts as signed out, the same as null.
        val owner = mutable.value.meId?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(getApplication<Application>().getString(R.string.event_inicia_sesion_de_nuevo))
        val session = client.sessionId
            ?: throw IllegalStateException(getApplication<Application>().getString(R.string.event_inicia_sesion_de_nuevo))
        val resolver = getApplication<Application>().contentResolver
        val mime = requireNotNull(resolver.getType(uri)) { getApplication<Application>().getString(R.string.event_tipo_de_archivo_desconocido) }
        val allowedKinds = setOf("image/jpeg", "image/png", "image/webp", "video/mp4", "video/quicktime", "video/webm")
        require(mime in allowedKinds) {
            getApplication<Application>().getString(R.string.event_formato_no_compatible_usa_jpeg_png_webp_mp4)
        }
        val declaredName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A null or blank display name falls back to "archivo"; it is later cut to 180
                    // characters.
                    cursor.getString(0).orEmpty().ifBlank { "archivo" }
                } else {
                    "archivo"
                }
            } ?: "archivo"
        val journalDir = File(getApplication<Application>().filesDir, "uploads").apply { mkdirs() }
        val uploadId = UUID.randomUUID()
        val journal = UploadJournal(journalDir, uploadId.toString())
        val staged = journal.file
        // Videos may use up to 100 MiB (100 shl 20 = 104,857,600 bytes); every other type up to 20
        // MiB (20,971,520 bytes).
        val limit = if (mime.startsWith("video/")) 100L shl 20 else 20L shl 20
        try {
            io {
                resolver.openInputStream(uri)?.use { input ->
                    staged.outputStream().use { output ->
                        var copied = 0L
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The check runs before the write, so the staged file never exceeds
                            // the limit and an oversized source is abandoned without being copied
                            // in full.
                            if (copied > limit) throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_archivo_superior_limite))
                            output.write(buffer, 0, read)
                        }
                        // Forces the copied bytes to storage before the journal records the upload
                        // as ready.
                        output.fd.sync()
                    }
                } ?: throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_archivo_no_disponible))
            }
            // This also rejects an empty source, which the copy loop accepts.
            require(staged.length() in 1..limit) {
                getApplication<Application>().getString(R.string.event_archivo_vacio_o_superior_al_limite_permitido)
            }
            // The session may have changed while the file was being copied.
            require(client.sessionId == session) {
                getApplication<Application>().getString(R.string.client_la_sesion_ha_cambiado)
            }
            journal.initialize(
                eventId = event.id,
                ownerId = owner,
                sessionId = session,
                displayName = declaredName.take(180),
                mime = mime
            )
        } catch (error: Exception) {
            // Any failure, including a size or session check, removes the staged file and journal
            // before the error propagates, so no orphan remains.
            journal.delete()
            throw error
        }
        // Work is enqueued only once the journal is initialized; its id and "uploadKey" both equal
        // the journal name.
        work.enqueue(
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setId(uploadId)
                .setInputData(workDataOf("uploadKey" to uploadId.toString()))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("torverel_upload")
                .addTag("event:${event.id}")
                .addTag("upload:$uploadId")
                .addTag("session:$session")
                .build()
        )
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_archivo_anadido_a_la_cola)) }
    }

}
