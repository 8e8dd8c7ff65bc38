/*
 * Checks the commerce section: plans, guest packs, quota, support requests and orders. It asserts
 * each action against both the view model state and the records kept in the stub API. The second
 * test checks when a repeated order reuses its idempotency key.
 */
package app.torverel.android

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommerceTest : AppTest() {
    /**
     * Copies each stored order under the stub's lock, so later stub changes cannot alter what a
     * test compares.
     */
    private fun orders(eventId: String) = synchronized(api) { api.orders.values.filter { it.getString("eventId") == eventId }.map { JSONObject(it.toString()) } }

    private fun loadCommerce() {
        model.loadCommerce()
        // Waits for the "commerce" section and the quota, because other sections may still be
        // loading.
        until { state.aiQuota != null && "commerce" !in state.sectionLoading }
    }

    @Test
    fun loadsCommerceAndSendsRequestsAndOrders() {
        signIn()
        val event = createAndOpenEvent()
        loadCommerce()
        assertEquals(listOf("basic"), state.plans.map { it.id })
        assertEquals(listOf("guests-50"), state.packs.map { it.id })
        assertTrue(state.orders.isEmpty() && state.supportRequests.isEmpty())
        assertEquals(20, state.aiQuota!!.getInt("limit"))

        // The message is trimmed before it is stored, both in state and in the stub.
        model.requestSupport("date_change", "  Cambiamos la fecha ", "2030-07-01")
        val request = ok().supportRequests.single()
        assertEquals(listOf("date_change", "Cambiamos la fecha", "2030-07-01", "pending"), listOf(request.kind, request.message, request.requestedDate, request.status))
        assertEquals("Cambiamos la fecha", synchronized(api) { api.requests.values.single { it.getString("eventId") == event.id }.getString("message") })

        model.requestOrder(state.packs.single(), 2)
        val order = ok().orders.single()
        assertEquals(listOf("guest_pack", "guests-50", "pending"), listOf(order.kind, order.packId, order.status))
        // Two "guests-50" packs give 2 × 50 = 100 units. The quote is formatted with a decimal
        // comma.
        assertEquals(2 to 100, order.quantity to order.units)
        assertEquals("30,00 EUR", order.quote)

        model.requestPlan(state.plans.single())
        // The newest order is listed first, so the plan upgrade precedes the earlier guest pack.
        assertEquals(listOf("plan_upgrade" to "basic", "guest_pack" to "guests-50"), ok().orders.map { it.kind to it.planId.ifEmpty { it.packId } })
        assertEquals(setOf("guest_pack", "plan_upgrade"), orders(event.id).map { it.getString("kind") }.toSet())
        // A second plan request while one is pending is refused with an error, and no third order
        // reaches the stub.
        model.requestPlan(state.plans.single())
        assertEquals(text(R.string.ex_plan_request_pending), settle().error)
        assertEquals(2, orders(event.id).size)
    }

    /** The same order gets the same idempotency key until the last one like it is resolved. */
    @Test
    fun orderIdempotencyKeyChangesOnlyAfterResolution() {
        signIn()
        val event = createAndOpenEvent()
        loadCommerce()
        val pack = state.packs.single()
        model.requestOrder(pack); ok()
        // The identical second request adds neither a stub order nor a state order.
        model.requestOrder(pack); ok()
        val first = orders(event.id).single()
        assertEquals(1, state.orders.size)
        // Resolves the order directly in the stub, as the back office would, then reloads to see
        // it.
        synchronized(api) { api.orders.getValue(first.getString("id")).put("status", "approved").put("resolvedAt", Instant.now().toString()) }
        loadCommerce()
        until { state.orders.single().status == "approved" }
        model.requestOrder(pack); ok()
        val keys = orders(event.id).map { it.getString("idempotencyKey") }
        assertEquals(2, keys.size)
        assertNotEquals(keys[0], keys[1])
        // A different quantity is a different order, so it is stored even before anything is
        // resolved.
        model.requestOrder(pack, 3); ok()
        assertEquals(3, orders(event.id).size)
    }
}
