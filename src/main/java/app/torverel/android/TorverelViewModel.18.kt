package app.torverel.android

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(application)
    private val mutable = MutableStateFlow(
        TorverelState(
            theme = client.theme,
            language= client.language,
        )
    )
    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    /**
     * Writes the prepared export to the cache and shares it through the FileProvider,
     * granting the chosen target read access to the URI. Cached files older than a day
     * are removed first.
     */
    fun shareGuestCsv() = act {
        val csv = mutable.value.exportText
            ?: throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_prepara_primero_la_exportacion))
        val context = getApplication<Application>()
        val file = io {
            val directory = File(context.cacheDir, "shared").also(File::mkdirs)
            directory.listFiles()?.forEach { old ->
                if (System.currentTimeMillis() - old.lastModified() > 86_400_000L) old.delete()
            }
            // A random name per share stops a new export from overwriting a file another app may
            // still be reading.
            val file = File(directory, "torverel-invitados-${UUID.randomUUID()}.csv")
            // The byte-order mark lets spreadsheet apps read the CSV as UTF-8 rather than guessing
            // a legacy encoding.
            file.writeText("\uFEFF$csv", Charsets.UTF_8)
            file
        }
        val uri = FileProvider.getUriForFile(context, "app.torverel.dev.sharing", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant flag applies to URIs in ClipData, so setting it lets the grant reach
        // whichever target the chooser picks.
        send.clipData = ClipData.newRawUri(getApplication<Application>().getString(R.string.event_lista_de_invitados), uri)
        context.startActivity(
            Intent.createChooser(send, getApplication<Application>().getString(R.string.event_guardar_o_compartir_csv))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun loadMembers() = localRead("manage") {
        // Throws when no event is selected.
        val id = requireNotNull(mutable.value.selected).id
        val response = collection("/events/$id/members")
        mutable.update { it.copy(members = response.members()) }
    }

    fun revokeMember(userId: String) = act {
        val id = requireNotNull(mutable.value.selected).id
        // Encoding keeps a userId containing "/" or "?" inside one path segment.
        io { client.delete("/events/$id/members/${Uri.encode(userId)}") }
        val response = collection("/events/$id/members")
        mutable.update { it.copy(members = response.members()) }
    }

    fun transferOwnership(userId: String) = act {
        val event = requireNotNull(mutable.value.selected)
        val updated = io {
            client.post("/events/${event.id}/ownership", JSONObject().put("userId", userId))
        }.getJSONObject("event").event(event.role)
        mutable.update {
            it.copy(
                events = it.events.map { item -> if (item.id == updated.id) updated else item },
                selected = updated,
                info = getApplication<Application>().getString(R.string.event_titularidad_transferida),
            )
        }
    }

    fun inviteManager() = act {
        val id = requireNotNull(mutable.value.selected).id
        val response = io { client.post("/events/$id/manager-invitations", JSONObject()) }
        mutable.update { it.copy(createdInviteRole = "event_manager", createdInviteToken = response.getString("token")) }
    }

    fun claimManager(code: String) = act {
        io { client.post("/manager-invitations/claim", JSONObject().put("token", accessTokenFromInput(getApplication<Application>(), code))) }
        // Runs only after the claim succeeds, so a failed claim keeps the pending invite.
        client.clearPendingManagerInvite()
        mutable.update {
            it.copy(
                pendingManagerToken = null,
                info = getApplication<Application>().getString(R.string.event_ahora_organizas_el_evento),
            )
        }
        refreshEventsInternal()
    }

}
