package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient()

    internal val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    internal var authenticationEpoch = 0L

    private val actions = mutableSetOf<Job>()

    private var invitationRequest = 0L

    private var pendingInvitationAttempt: Pair<String, Long>? = null


    fun resolveInvitation(code: String) {
        if (mutable.value.busy) return
        // Bumping the counter makes every older in-flight request stale, so only the latest one
        // writes state.
        invitationRequest += 1
        val request = invitationRequest
        val epoch = authenticationEpoch
        mutable.update { state ->
            state.copy(error = null, invite = null, resolvedInvite = null)
        }
        // lateinit lets the completion handler below refer to the job it is attached to.
        lateinit var task: Job
        task = viewModelScope.launch {
            try {
                val token = accessTokenFromInput(getApplication(), code)
                val invitation = io {
                    val data = JSONObject().put("token", token)
                    client.publicPost("/invitations/resolve", data)
                }
                // Drop the result if a newer request started or the session changed meanwhile.
                if (request != invitationRequest || epoch != authenticationEpoch) return@launch
                mutable.update {
                        it.copy(
                            invite = invitation,
                            resolvedInvite = token
                        )
                    }
            } catch (cancellation: CancellationException) {
                // Rethrown so a cancelled request is never shown as an error.
                throw cancellation
            } catch (error: Exception) {
                // Failures of stale requests are dropped as well.
                if (request != invitationRequest || epoch != authenticationEpoch) return@launch
                mutable.update { it.copy(error = readError(error)) }
            }
        }
        actions.add(task)
        // Keeps the set limited to jobs still running.
        task.invokeOnCompletion { actions.remove(task) }
    }

    fun resolvePendingInvitation(code: String, revision: Long) {
        val current = mutable.value
        val attempt = code to revision
        // Each (code, revision) pair is tried at most once, even when the invitation is already
        // resolved and no request is sent.
        if (current.busy || !current.signedIn || current.selected != null || current.pendingCode != code || current.incomingInvitationRevision != revision || pendingInvitationAttempt == attempt) return
        pendingInvitationAttempt = attempt
        if (!resolvedInvitationMatches(code)) resolveInvitation(code)
    }

    fun rsvp(code: String, attending: String, plusOnes: Int, dietary: String, message: String, customFields: Map<String, String>? = null) {
        act {
            val resolvedToken = requireResolvedInvitationToken(code)
            val current = mutable.value
            val invite = requireNotNull(current.invite)
            val invitation = requireNotNull(invite.optJSONObject("invitation"))
            require(attending in listOf("YES", "NO", "MAYBE"))
            // A missing maxPlusOnes reads as 0, so only 0 is accepted then.
            val validPlusOnes = plusOnes in 0..invitation.optInt("maxPlusOnes")
            require(validPlusOnes) { getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion) }
            val currentRsvp = invite.optJSONObject("rsvp")
            val currentValues = currentRsvp?.optJSONObject("customFields")?.let { object_ ->
                object_.keys()?.asSequence()?.associateWith { key -> object_.optString(key) }
            } ?: emptyMap()
            // A null map keeps the saved answers; an empty map replaces them.
            val effectiveCustomFields = customFields ?: currentValues
            // Answers are validated only for YES.
            if (attending == "YES") validateRsvpAnswers(getApplication(), invite.optJSONArray("rsvpFields").modules("rsvp-fields"), effectiveCustomFields)
            io {
                // Plus-ones and dietary notes are sent as 0 and "" unless attending is YES.
                val data = JSONObject().put("token", resolvedToken).put("attending", attending).put("plusOnes", if (attending == "YES") plusOnes else 0).put("dietaryRestrictions", if (attending == "YES") dietary else "").put("message", message).put("customFields", JSONObject(effectiveCustomFields))
                client.publicPut("/invitations/rsvp", data)
            }
            mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_respuesta_guardada)) }
            // Reloads the invitation so state shows the saved response.
            resolveInvitationInternal(code)
        }
    }

    private suspend fun resolveInvitationInternal(code: String) {
        val request = invitationRequest
        val token = accessTokenFromInput(getApplication(), code)
        val data = io {
            val data = JSONObject().put("token", token)
            client.publicPost("/invitations/resolve", data)
        }
        // Reads the counter without bumping it, so a later resolveInvitation call makes this
        // result stale; the session epoch is not checked here.
        if (request != invitationRequest) return
        mutable.update {
            it.copy(
                invite = data,
                resolvedInvite = token
            )
        }
    }

}
