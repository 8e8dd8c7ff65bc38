package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var client: TorverelClient
    internal lateinit var mutable: MutableStateFlow<TorverelState>
    private lateinit var state: StateFlow<TorverelState>

    fun loadModule(kind: String) = localRead("content") {
        val event = requireNotNull(mutable.value.selected)
        loadModuleInternal(event.id, kind)
    }

    private suspend fun loadModuleInternal(eventId: String, kind: String) {
        // Any other kind throws before a request is made, since kind becomes a path segment.
        require(kind in listOf("venues", "details", "menus", "rsvp-fields"))
        val rows = collection("/events/$eventId/$kind").modules(kind)
        // The fetched rows replace both the module list and the public section for this kind only,
        // so the two stay equal per kind.
        mutable.update { it.copy(modules = it.modules + (kind to rows), publicSections = it.publicSections + (kind to rows)) }
    }
    fun createModule(kind: String, title: String, detail: String) = act {
        val event = requireNotNull(mutable.value.selected)
        val body = moduleBody(kind, title, detail)
        io { client.post("/events/${event.id}/$kind", body) }
        loadModuleInternal(event.id, kind)
    }
    fun updateModule(kind: String, id: String, title: String, detail: String) = act {
        val event = requireNotNull(mutable.value.selected)
        io { client.patch("/events/${event.id}/$kind/$id", moduleBody(kind, title, detail, true)) }
        loadModuleInternal(event.id, kind)
    }
    /**
     * Creates the module when [id] is null, otherwise updates it, with the fields that
     * belong to its kind; then reloads that kind and shows a saved message.
     */
    fun saveModule(
        kind: String,
        id: String?,
        title: String,
        detail: String,
        mapUrl: String,
        startTime: String,
        endTime: String,
        items: List<String>,
        fieldType: String,
        required: Boolean,
        options: List<String>,
        order: Int,
        imageUrl: String = "",
        venueTitle: String = "",
        notes: String = "",
        imageMediaId: String = "",
        operationId: String? = null,
    ) = act {
        // The event id is read once, so the request, confirmation and reload all target the same
        // event even if the selection changes meanwhile.
        val eventId = requireNotNull(mutable.value.selected).id
        val body = moduleBody(kind, title, detail).put("order", order).apply {
            if (kind != "rsvp-fields") {
                // An uploaded media id takes precedence, so imageUrl is sent empty whenever
                // imageMediaId is set.
                put("imageMediaId", imageMediaId).put("imageUrl", imageUrl.takeIf { imageMediaId.isBlank() }.orEmpty())
            }
            if (kind == "venues") put("title", venueTitle).put("notes", notes)
            when (kind) {
                "venues" -> put("mapUrl", mapUrl).put("startTime", startTime).put("endTime", endTime)
                "rsvp-fields" -> put("type", fieldType).put("required", required).put("options", JSONArray(options))
                "menus" -> put("items", JSONArray(items))
            }
        }
        io {
            // A null id creates the module; otherwise the existing one is patched.
            if (id == null) client.post("/events/$eventId/$kind", body)
            else client.patch("/events/$eventId/$kind/$id", body)
        }
        // Runs only after the request returns; creates are keyed with an empty id, such as
        // "menus:".
        editorConfirmed(operationId, EditorOperationKind.CONTENT_SAVE, eventId, "$kind:${id.orEmpty()}")
        loadModuleInternal(eventId, kind)
        mutable.update { it.copy(message = getApplication<Application>().getString(R.string.event_informacion_guardada)) }
    }
}
