/*
 * Drives events through the view model and checks each change both in the state and in the stub's
 * stored records. Data that another user would create is written into the stub under its lock. The
 * matching load, retry or refresh call then makes the app read it. Covers the event lifecycle,
 * members and ownership, content modules, and the page limit on listed collections.
 */
package app.torverel.android

import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsTest : AppTest() {
    /**
     * Returns a copy of the stored event taken under the stub's lock.
     */
    private fun stored(id: String) = synchronized(api) { JSONObject(api.events.getValue(id).toString()) }

    @Test
    fun createsUpdatesPublishesAndClosesAnEvent() {
        signIn()
        val event = createAndOpenEvent("Boda")
        assertEquals("draft", event.status)
        assertEquals("overview", state.eventSection)
        // The venue is stored with a "name" field and is expected to appear in public sections as
        // its title after the info section reloads.
        synchronized(api) { api.modules["v-" + event.id] = JSONObject().put("id", "v-" + event.id).put("eventId", event.id).put("kind", "venues").put("name", "Finca") }
        model.retryEventSection("info")
        until { state.publicSections["venues"].orEmpty().map { it.title } == listOf("Finca") && state.sectionLoading.isEmpty() }

        // Only the fields asserted below are checked: title in state, and location and startTime
        // in the stub.
        model.updateEvent("Boda de Ana", "2030-07-02", "Europe/Madrid", "Cádiz", "Playa", "sage", "manager_only", 0, listOf("rsvp"), "", "19:30", JSONObject())
        ok()
        assertEquals("Boda de Ana", state.selected!!.title)
        assertEquals(listOf("Boda de Ana"), state.events.map { it.title })
        assertEquals("Cádiz", stored(event.id).getString("location"))
        assertEquals("19:30", stored(event.id).getString("startTime"))

        model.changePublication("live")
        assertEquals(text(R.string.event_evento_publicado_los_invitados_ya_pueden_acceder), ok().notice)
        assertEquals("live", stored(event.id).getString("status"))
        model.changePublication("draft")
        assertEquals("draft", ok().selected!!.status)
        assertEquals("draft", stored(event.id).getString("status"))

        model.saveMessageTemplate("Hola {nombre}: {enlace}")
        assertEquals("Hola {nombre}: {enlace}", ok().selected!!.extra.getString("messageTemplate"))
        assertEquals("Hola {nombre}: {enlace}", stored(event.id).getString("messageTemplate"))

        // closeManagedEvent marks the event closed on the server, but it stays in the list.
        // closeEvent only clears the local selection.
        model.closeManagedEvent()
        assertEquals(text(R.string.event_evento_cerrado), ok().notice)
        assertEquals("closed", stored(event.id).getString("status"))
        assertEquals(listOf("closed"), state.events.map { it.status })
        model.closeEvent()
        assertNull(state.selected)

        val other = UUID.randomUUID().toString()
        synchronized(api) {
            // This event belongs to another user, and the signed-in user is added only as guest.
            // The refresh must list both events with their roles.
            api.events[other] = JSONObject().put("id", other).put("title", "Cena de Luis").put("date", "2030-01-01").put("timezone", "UTC").put("status", "live").put("ownerId", "x")
            api.roles[other] = linkedMapOf(state.meId to "guest")
        }
        model.refreshEvents()
        assertEquals(setOf("Boda de Ana" to "event_manager", "Cena de Luis" to "guest"), ok().events.map { it.title to it.role }.toSet())
    }

    @Test
    fun listsRevokesMembersAndTransfersOwnership() {
        signIn()
        val event = createAndOpenEvent()
        synchronized(api) {
            // The role map already holds the creator, so the manage section is expected to list 3
            // members. m2's display name comes from api.names.
            api.roles.getValue(event.id).putAll(mapOf("m2" to "event_manager", "g1" to "guest"))
            api.names["m2"] = "Marta"
        }
        model.navigateEventSection("manage")
        until { state.members.size == 3 && state.sectionLoading.isEmpty() }
        assertEquals("Marta", state.members.first { it.userId == "m2" }.name)
        model.revokeMember("g1")
        assertEquals(setOf(state.meId, "m2"), ok().members.map { it.userId }.toSet())
        assertEquals(setOf(state.meId, "m2"), synchronized(api) { api.roles.getValue(event.id).keys.toSet() })
        model.transferOwnership("m2")
        assertEquals(text(R.string.event_titularidad_transferida), ok().notice)
        assertEquals("m2", state.selected!!.ownerId)
        assertEquals("m2", stored(event.id).getString("ownerId"))
    }

    @Test
    fun editsContentModules() {
        signIn()
        val event = createAndOpenEvent()
        model.createModule("details", "Vestimenta", "Formal"); ok()
        model.createModule("details", "Parking", "Gratis"); ok()
        model.createModule("venues", "Finca", "Camino 1"); ok()
        // saveModule with a null id creates a module. Passing an existing id, as below, updates it
        // in place.
        model.saveModule("menus", null, "Cena", "Tres platos", "", "", "", listOf("Sopa", "Pescado"), "text", false, emptyList(), 0); ok()
        model.saveModule("rsvp-fields", null, "Alergias", "", "", "", "", emptyList(), "select", true, listOf("Ninguna", "Gluten"), 0); ok()
        val venue = state.modules["venues"]!!.single()
        model.saveModule("venues", venue.id, "Finca Norte", "Camino 2", "https://maps.example/1", "18:00", "23:00", emptyList(), "text", false, emptyList(), 0); ok()
        assertEquals(listOf("Finca Norte" to "https://maps.example/1"), state.modules["venues"]!!.map { it.title to it.mapUrl })
        // The details modules keep their creation order, so the destructuring yields Vestimenta,
        // then Parking.
        val (dress, parking) = state.modules["details"]!!
        model.updateModule("details", dress.id, "Etiqueta", "Formal"); ok()
        assertEquals("Etiqueta", synchronized(api) { api.modules.getValue(dress.id).getString("title") })
        model.reorderContent("details", listOf(parking.id, dress.id)); ok()
        assertEquals(listOf("Parking", "Etiqueta"), state.modules["details"]!!.map { it.title })
        // Reordering writes positions to the stub, starting at 0 for the first id.
        assertEquals(0, synchronized(api) { api.modules.getValue(parking.id).getInt("order") })
        model.deleteModule("venues", venue.id); ok()
        assertTrue(state.modules["venues"]!!.isEmpty())
        assertTrue(synchronized(api) { venue.id !in api.modules })

        assertEquals(Triple("select", true, listOf("Ninguna", "Gluten")), state.modules["rsvp-fields"]!!.single().let { Triple(it.fieldType, it.required, it.options) })
        assertEquals(listOf("Sopa", "Pescado"), state.modules["menus"]!!.single().items)
        // The seeded menu has order 1, so after reloading only "menus" it follows "Cena".
        synchronized(api) { api.modules["m-" + event.id] = JSONObject().put("id", "m-" + event.id).put("eventId", event.id).put("kind", "menus").put("title", "Postre").put("order", 1) }
        model.loadModule("menus")
        until { state.modules["menus"]!!.size == 2 && state.sectionLoading.isEmpty() }
        assertEquals(listOf("Cena", "Postre"), state.modules["menus"]!!.map { it.title })
    }

    /** `collection` reads at most 100 pages; a list that needs more is refused, not cut short. */
    @Test
    fun collectionStopsAfterOneHundredPages() {
        signIn()
        val event = createAndOpenEvent()
        // The 99 extra guests plus the creator make 100 members. With one member per page, that is
        // exactly 100 pages. The finally block restores the page size on the shared server.
        synchronized(api) { (1..99).forEach { api.roles.getValue(event.id)["x$it"] = "guest" }; api.pageSize = 1 }
        try {
            model.navigateEventSection("manage")
            // One request per page makes this load slow, hence the longer timeout.
            until(60_000) { state.members.size == 100 && state.sectionLoading.isEmpty() }
            // A 101st member needs a 101st page, so the retry must fail with the section error.
            // The 100 members from the last good load must stay in the state.
            synchronized(api) { api.roles.getValue(event.id)["x100"] = "guest" }
            model.retryEventSection("manage")
            until(60_000) { state.sectionErrors["manage"] != null }
            assertEquals(text(R.string.event_la_lista_es_demasiado_grande_exporta_los_datos), state.sectionErrors["manage"])
            assertEquals(100, state.members.size)
        } finally {
            synchronized(api) { api.pageSize = 30 }
        }
    }
}
