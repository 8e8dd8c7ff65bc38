package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// Handlers that delete a module, reorder module entries, build a module's request body,
// and load the commerce data for the selected event.
// The members used here but declared elsewhere in the class are listed below:
//   private suspend fun collection(path: String): JSONArray
//   private suspend fun loadModuleInternal(eventId: String, kind: String)
//   private fun localRead(section: String, block: suspend () -> Unit)
//   private fun act(block: suspend () -> Unit)
//   suspend fun <T> io(block: () -> T): T
class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(application)
    private val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    /** Delete one module entry of the selected event and reload that module. */
    fun deleteModule(kind: String, id: String) = act {
        val event = requireNotNull(mutable.value.selected)
        io { client.delete("/events/${event.id}/$kind/$id") }
        loadModuleInternal(event.id, kind)
    }

    fun reorderContent(kind: String, orderedIds: List<String>) = act {
        val event = requireNotNull(mutable.value.selected)
        require(kind in listOf("venues", "details", "menus", "rsvp-fields"))
        val current = mutable.value.modules[kind].orEmpty()
        // Requires orderedIds to be exactly the current ids, each once, in any order. This is why
        // current.first below always finds a match.
        require(orderedIds.size == current.size && orderedIds.toSet().size == orderedIds.size && orderedIds.toSet() == current.map { it.id }.toSet() && orderedIds.size <= 10_000)
        // Stop at the first failed update, but always reload the module from the server before reporting it.
        var firstFailure: Exception? = null
        try {
            orderedIds.forEachIndexed { index, id ->
                val module = current.first { it.id == id }
                // Only entries whose position changed are patched. For example, moving c to the
                // front of [a,b,c] gives [c,a,b], so all three are sent, while swapping the last
                // two of [a,b,c] sends two.
                if (module.order != index) io { client.patch("/events/${event.id}/$kind/$id", JSONObject().put("order", index)) }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown, not recorded as a failure, so the coroutine still stops.
            throw exception
        } catch (exception: Exception) {
            firstFailure = exception
        }
        var refresh: Exception? = null
        try {
            loadModuleInternal(event.id, kind)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            refresh = exception
        }
        // An update failure is reported ahead of a refresh failure.
        val failure = firstFailure ?: refresh
        if (failure != null) throw failure
        mutable.update { it.copy(message = getApplication<Application>().getString(R.string.event_informacion_guardada)) }
    }

    private fun moduleBody(kind: String, primary: String, secondary: String, isUpdate: Boolean = false): JSONObject =
        when (kind) {
            "details" -> JSONObject().put("title", primary).put("content", secondary)
            "venues" -> JSONObject().put("name", primary).put("address", secondary)
            "menus" -> JSONObject().put("title", primary).put("description", secondary)
            "rsvp-fields" -> JSONObject().put("label", primary).apply { if (!isUpdate) { put("type", "text"); put("required", false) } }
            else -> throw IllegalStateException(getApplication<Application>().getString(R.string.event_modulo_desconocido))
        }

    fun loadCommerce() = localRead("commerce") {
        val event = requireNotNull(mutable.value.selected)
        val plans = collection("/plans")
        val packs = collection("/packs")
        val ownerOrders = collection("/events/${event.id}/orders")
        val requests = collection("/events/${event.id}/requests")
        val detail = io { client.get("/events/${event.id}") }
        val quota = io { client.get("/events/${event.id}/ai/quota") }
        // The loads above suspend, so the selection may have changed meanwhile; results are
        // applied only if the same event is still selected, so one event's data never overwrites
        // another's.
        if (mutable.value.selected?.id == event.id) {
            mutable.update { it.copy(
                packs = packs(packs, getApplication()),
                plans = plans(plans, getApplication()),
                orders = orders(ownerOrders, getApplication()),
                requests = supportRequests(requests),
                selected = event(detail.getJSONObject("event"), event.role),
                eventQuota = quota
            ) }
        }
    }

}
