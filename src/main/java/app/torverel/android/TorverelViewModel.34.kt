package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client: TorverelClient
    internal val mutable: MutableStateFlow<TorverelState>
    val state: StateFlow<TorverelState>
    private val aiAttempts: AiAttemptStore

    fun startJob(mediaId: String, styleId: String, newAttempt: Boolean) =
        act {
            // Read before any suspension, so the post carries the generation current when this
            // action began.
            val generation = client.generation()
            val current = mutable.value
            val event = requireNotNull(current.selected)
            val stored = aiAttempts.read(current.meId, event.id, mediaId, styleId)
            // A job already confirmed for this attempt is fetched again instead of creating a new one
            if (stored?.jobId != null && !newAttempt) {
                val response = io {
                    client.get("/events/${event.id}/jobs/${stored.jobId}")
                }
                val recovered = response.getJSONObject("job")
                mutable.update {
                    it.copy(
                        jobs = listOf(job(recovered)).plus(it.jobs).distinctBy(TorverelJob::id),
                        notice = getApplication<Application>().getString(R.string.event_trabajo_recuperado_no_se_ha_creado_otra_transformacion)
                    )
                }
                return@act
            }
            // Quota is checked only for a fresh or forced new attempt. A stored attempt without a
            // job id skips the check, so an unconfirmed request can be retried. A missing quota
            // object counts as disabled.
            val allowed = if (stored == null || newAttempt)
                current.aiQuota?.let {
                    it.optBoolean("globalEnabled") && it.optBoolean("eventEnabled")
                } == true
            else true
            if (!allowed) {
                throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_la_creacion_con_ia_esta_desactivada_en_este))
            }
            val attempt =
                aiAttempts.begin(current.meId, event.id, mediaId, styleId, newAttempt)
            // The callback stores the returned job id on the attempt, so a later call without
            // newAttempt fetches that job instead of creating another.
            val response = io {
                client.postAiJob(
                    event.id, JSONObject().put("sourceMediaId", mediaId).put("styleId", styleId)
                        .put("idempotencyKey", attempt.idempotencyKey), generation
                ) { jobId -> aiAttempts.confirm(attempt, jobId) }
            }
            val created = response.getJSONObject("job")
            // distinctBy keeps the first match, so the new job replaces any older entry with the
            // same id.
            mutable.update {
                it.copy(
                    jobs = listOf(job(created)).plus(it.jobs).distinctBy(TorverelJob::id),
                    notice = getApplication<Application>().getString(R.string.event_solicitud_confirmada_el_recibo_queda_guardado_para_recuperarla)
                )
            }
            // Reloads the full list so jobs changed elsewhere also show.
            loadJobsInternal(event.id)
        }

    private suspend fun loadJobsInternal(eventId: String) {
        val response =
            collection("/events/$eventId/jobs"); mutable.update { it.copy(jobs = jobs(response)) }
    }

    fun refreshJobs() = act { mutable.value.selected?.id?.let { loadJobsInternal(it) } }
    fun cancelJob(jobId: String) =
        act {
            val event =
                requireNotNull(mutable.value.selected)
            io { client.post("/events/${event.id}/jobs/$jobId/cancel", JSONObject()) }; loadJobsInternal(
                event.id
            )
        }

    fun createWallToken() =
        act {
            val event =
                requireNotNull(mutable.value.selected)
            val payload = io { client.post("/events/${event.id}/wall-token", JSONObject()) }
            mutable.update { it.copy(wallToken = payload.getString("token")) }
        }

}

/**
 * Blank strings become null, so an empty field reads the same as an absent one.
 */
private fun job(json: JSONObject): TorverelJob {
    val error = json.optJSONObject("error")
    return TorverelJob(
        json.id(), json.str("status"), json.str("errorCode")
            ?.ifBlank { null },
        json.id("sourceMediaId")?.ifBlank { null }, json.id("styleId")?.ifBlank { null },
        error?.id("mediaId")?.ifBlank { null }, error?.str("layer")?.ifBlank { null },
        error?.str("faceId")?.ifBlank { null }, error?.str("message")?.ifBlank { null })
}

private fun jobs(array: JSONArray?): List<TorverelJob> = array.objects { job(it) }
