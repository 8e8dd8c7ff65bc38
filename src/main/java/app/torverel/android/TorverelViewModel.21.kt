package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

// Sends support requests and order submissions for the selected event, then refreshes the state from the server.
class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient(application)
    internal val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    fun requestSupport(kind: String, message: String, requestedDate: String) = act {
        val eventId = requireNotNull(mutable.value.selected).id
        val valid = kind == "general" || kind == "date_change"
        require(valid && message.trim().isNotEmpty()) { getApplication<Application>().getString(R.string.event_escribe_el_motivo_de_tu_solicitud) }
        val body = JSONObject().put("kind", kind).put("message", message.trim())
        // requestedDate is only sent for date changes.
        if (kind == "date_change") body.put("requestedDate", requestedDate)
        io { client.post("/events/$eventId/requests", body) }
        val requestsJson = collection("/events/$eventId/requests")
        val now = mutable.value.selected
        // The selected event may have changed during the network calls, so the list is only
        // replaced when it still matches.
        if (now?.id == eventId) mutable.update { state ->
            state.copy(notice = getApplication<Application>().getString(R.string.event_solicitud_enviada_puedes_consultar_aqui_la_respuesta_del), requests = supportRequests(requestsJson))
        }
    }

    fun requestOrder(pack: TorverelPack, quantity: Int = 1) = submitOrder(pack.kind, pack.id, "", quantity)

    fun requestPlan(plan: TorverelPlan) = submitOrder("plan_upgrade", "", plan.id, 1)

    private fun submitOrder(kind: String, packId: String, planId: String, quantity: Int) = act {
        val snapshot = mutable.value
        val selected = requireNotNull(snapshot.selected)
        // Only plan upgrades are limited to one pending request at a time.
        val pending = kind == "plan_upgrade" &&
            snapshot.orders.any { it.kind == "plan_upgrade" && it.status == "pending" }
        require(!pending) { getApplication<Application>().getString(R.string.ex_plan_request_pending) }
        require(quantity in 1..100) { getApplication<Application>().getString(R.string.event_la_cantidad_debe_estar_entre_1_y_100) }
        // Latest resolved order with the same parameters, so a repeated request gets a fresh idempotency key
        val retryBase = snapshot.orders
            .filter {
                // A blank planId (pack orders) matches any stored planId.
                it.kind == kind &&
                    it.packId == packId &&
                    (planId.isBlank() || it.planId == planId) &&
                    it.quantity == quantity &&
                    (it.status == "approved" || it.status == "rejected")
            }
            .maxByOrNull { it.resolvedAt }
            ?.id.orEmpty()
        // The key is derived only from these fields, so resubmitting the same order while the last
        // one is still pending yields the same key. Once that order is approved or rejected, its
        // id changes retryBase and therefore the key.
        val tuple = JSONArray(
            listOf(
                snapshot.meId,
                selected.id,
                kind,
                packId,
                planId,
                quantity,
                retryBase
            )
        ).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(tuple.toByteArray(Charsets.UTF_8))
        // Masking with 0xFF keeps negative bytes from printing as sign-extended hex, giving 64
        // lowercase hex digits after the prefix.
        val key = "order-v1-" + digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        val body = JSONObject()
            .put("kind", kind)
            .put("quantity", quantity)
            .put("idempotencyKey", key)
        // Plan upgrades pass a blank packId, so they send planId instead.
        if (packId.isNotBlank()) body.put("packId", packId) else body.put("planId", planId)
        io { client.post("/events/${selected.id}/orders", body) }
        val ordersJson = collection("/events/${selected.id}/orders")
        val detail = io { client.get("/events/${selected.id}") }
        mutable.update {
            it.copy(
                orders = orders(ordersJson, getApplication()),
                event = event(detail.getJSONObject("event"), selected.role),
                notice = getApplication<Application>().getString(R.string.event_solicitud_enviada_todavia_no_se_ha_realizado_ningun)
            )
        }
    }
}
