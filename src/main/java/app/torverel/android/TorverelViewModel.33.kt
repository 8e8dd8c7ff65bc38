package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(AndroidSessionStore(application), AndroidApiBaseStore(application))
    private val mutable = MutableStateFlow(TorverelState(apiBaseUrl = client.baseUrl()))
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    private val aiAttempts = AiAttemptStore(application)
    fun bulkMedia(action: String, ids: List<String>) = act {
        val event = mutable.value.selected ?: throw IllegalArgumentException("Required value was null.")
        val context = getApplication<Application>()
        // Only these four actions are accepted, with 1 to 25 ids per call; anything else fails
        // before any request is sent.
        require(action in listOf("archive", "delete", "approve", "reject") && ids.size in 1..25) { context.getString(R.string.event_selecciona_entre_1_y_25_archivos) }
        val failures = mutableMapOf<String, String>()
        if (action == "approve" || action == "reject") {
            // Moderation has no bulk endpoint, so each id is patched on its own. Cancellation is
            // rethrown so it is not recorded as a per-file failure.
            ids.forEach { id ->
                try { io { client.patch("/events/${event.id}/media/$id", JSONObject().put("status", if (action == "approve") "ready" else "rejected").put("wallVisible", action == "approve")) } } catch (error: CancellationException) { throw error } catch (error: Exception) { failures[id] = error.message ?: context.getString(R.string.event_no_se_pudo_cambiar_la_moderacion) }
            }
        } else {
            val response = io { client.post("/events/${event.id}/media/bulk", JSONObject().put("action", action).put("mediaIds", JSONArray(ids))) } as JSONObject
            val rows = response.optJSONArray("items") ?: JSONArray()
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                // Any row not reported archived or deleted counts as a failure; "not_found" gets
                // its own message.
                if (row.optString("status") !in listOf("archived", "deleted")) failures[row.optString("mediaId")] = context.getString(if (row.optString("status") == "not_found") R.string.event_el_archivo_ya_no_existe else R.string.event_el_estado_del_archivo_cambio_vuelve_a_revisarlo)
            }
            val returned = (0 until rows.length()).map { rows.getJSONObject(it).optString("mediaId") }.toSet()
            // Ids the server left out of "items" are treated as unconfirmed failures.
            ids.filter { it !in returned }.forEach { failures[it] = context.getString(R.string.event_el_servidor_no_confirmo_el_resultado) }
        }
        // Rejected, archived and deleted files leave the local catalog and selection; approved
        // ones stay.
        if (action != "approve") {
            val completed = ids.filter { it !in failures }.toSet()
            mutable.update { s -> s.copy(imageCatalogSelections = s.imageCatalogSelections - completed, imageCatalog = s.imageCatalog.filterNot { it.id in completed }) }
        }
        refreshMedia()
        if (mutable.value.imageCatalogLoaded) loadImageCatalog(mutable.value.imageCatalogSearch)
        // For example, 10 ids with 3 failures yields 7 updated and 3 needing review.
        val message = if (failures.isEmpty()) context.getString(R.string.event_operacion_completada_en_1_s_archivos, ids.size.toString()) else context.getString(R.string.event_value_1_s_archivos_actualizados_2_s_necesitan_revision, (ids.size - failures.size).toString(), failures.size.toString())
        // Replaces any earlier errors with this run's failures, keyed by media id.
        mutable.update { it.copy(errors = failures.toMap(), statusMessage = message) }
    }
    fun loadStylesAndJobs() = localRead("ai") {
        loadImageCatalog()
        val event = mutable.value.selected ?: throw IllegalArgumentException("Required value was null.")
        val styles = collection("/styles")
        val jobs = collection("/events/${event.id}/jobs")
        val quota = io { client.get("/events/${event.id}/ai/quota") } as JSONObject
        mutable.update { it.copy(styles = styles(styles), jobs = jobs(jobs), quota = quota) }
    }
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun aiAttempt(mediaId: String, styleId: String): AiAttempt? {
        // One snapshot keeps the selected event and meId consistent with each other.
        val stateSnapshot = mutable.value
        val event = stateSnapshot.selected ?: return null
        return if (stateSnapshot.meId.isBlank() || mediaId.isBlank() || styleId.isBlank()) null else aiAttempts.read(stateSnapshot.meId, event.id, mediaId, styleId)
    }

}
