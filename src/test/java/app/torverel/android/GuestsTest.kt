/*
 * Drives the guest-management flows of the view model against the api object, checking both the
 * published state and the records the api stores. The first test walks one invitation through
 * creation, guest edits, table assignment, a companion, sharing, reissue, the tables section,
 * message generation and revocation, so each step depends on what the step before left behind. The
 * second covers the CSV path: a preview is prepared, can be discarded or revised, and only
 * confirming it creates invitations, which are then exported and shared as a file. The third signs
 * in as the invited guest to load and save the claimed RSVP, including an update the server
 * refuses.
 */
package app.torverel.android

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GuestsTest : AppTest() {
    /**
     * Reads the api's record while holding the api's lock and copies it through its text form, so
     * the assertions work on a snapshot.
     */
    private fun invitation(id: String) = synchronized(api) { JSONObject(api.invitations.getValue(id).toString()) }

    @Test
    fun managesInvitationsGuestsTablesAndMessages() {
        signIn()
        createAndOpenEvent("Boda")
        // The table is passed with surrounding spaces, and the assert below expects "4", so the
        // value is trimmed before it is stored.
        model.createInvitation("Carmen", 2, table = " 4 ")
        val inv = ok().invitations.single()
        // The token just issued must map back to the new invitation in the api's token table.
        val token = state.issuedToken!!
        assertEquals("4", inv.table)
        assertEquals(inv.id, synchronized(api) { api.invitationTokens[token] })

        // The asserts below show that the 3 lands on the invitation as maxPlusOnes, while the 2
        // lands on the RSVP record as plusOnes.
        model.updateGuest(inv.id, "Carmen Ruiz", 3, "5", "YES", 2, "Sin gluten", "Allí estaré", emptyMap())
        val guest = ok().guests.single()
        assertEquals(listOf("Carmen Ruiz", "YES", "Sin gluten"), listOf(guest.name, guest.attending, guest.dietary))
        assertEquals(2, synchronized(api) { api.rsvps.getValue(inv.id).getInt("plusOnes") })
        assertEquals(3, invitation(inv.id).getInt("maxPlusOnes"))

        // The last argument is an operation id, which comes back in the editor receipt; the table
        // value is trimmed here as well.
        model.assignTable(inv.id, " 7 ", "op-1")
        assertEquals("7", ok().invitations.single().table)
        assertEquals("op-1", state.editorReceipt!!.operationId)

        // A companion is a separate invitation whose principalId points at the main one, and the
        // main invitation's registeredCompanions count rises to 1.
        model.registerCompanion(inv.id, "Pablo", "+34600111222", "PB")
        val companion = ok().invitations.single { it.principalId == inv.id }
        assertEquals(companion.id, state.issuedInvitationId)
        assertEquals("+34600111222", invitation(companion.id).getString("contactPhone"))
        assertEquals(1, state.invitations.single { it.id == inv.id }.registeredCompanions)

        // Sharing an existing invitation returns true and keeps the current token; an unknown id
        // returns false.
        assertTrue(model.shareInvitation(inv.id))
        assertEquals(token, state.issuedToken)
        assertFalse(model.shareInvitation("unknown"))

        // Without confirmation, reissue leaves the token as it was. Only the confirmed call
        // replaces it, and afterwards the api holds exactly one token for the invitation, so the
        // old token is gone.
        model.reissueInvitation(inv.id)
        assertEquals(token, state.issuedToken)
        model.reissueInvitation(inv.id, confirmed = true)
        val renewed = ok().issuedToken!!
        assertNotEquals(token, renewed)
        assertEquals(mapOf(renewed to inv.id), synchronized(api) { api.invitationTokens.filterValues { it == inv.id } })

        model.retryEventSection("tables")
        // Reloading the section is asynchronous, so the test waits until rows exist and no section
        // is still loading.
        until { state.tableGuests.isNotEmpty() && state.sectionLoading.isEmpty() }
        assertEquals(TorverelTableGuest("Carmen Ruiz", "7", "YES", ""), state.tableGuests.single())

        // The message must contain the guest name, the event name and a link built from the
        // renewed token rather than the original one.
        model.generateInvitationMessages(listOf(inv.id), renewUnconfirmed = false)
        val message = ok().invitationMessages.getValue(inv.id)
        assertTrue(message, "Carmen Ruiz" in message && "Boda" in message && invitationLink(renewed) in message)

        // Revoking the companion flags it in state, stamps revokedAt in the api and drops its
        // entry from the issued tokens map.
        model.revokeInvitation(companion.id)
        assertTrue(ok().invitations.single { it.id == companion.id }.revoked)
        assertTrue(invitation(companion.id).getString("revokedAt").isNotEmpty())
        assertFalse(companion.id in state.issuedInvitationTokens)
    }

    @Test
    fun importsExportsAndSharesGuestCsv() {
        signIn()
        val event = createAndOpenEvent()
        // A header row and two guests. The preview's rows leave out the header, since the first
        // column yields only Ana and Luis.
        val csv = "nombre,mesa\nAna,1\nLuis,2\n"
        model.prepareGuestCsv(csv)
        assertEquals(listOf("Ana", "Luis"), state.guestCsvPreview!!.rows.map { it[0] })
        // Discarding clears the preview, so it has to be prepared again before it can be revised.
        model.discardGuestCsv()
        assertNull(state.guestCsvPreview)
        model.prepareGuestCsv(csv)
        // Row index 1 is Luis. The third of the ten supplied columns becomes the stored
        // tableNumber, as the check on stored records below shows.
        assertTrue(model.reviseGuestCsv(1, listOf("Luisa", "0", "3", "", "", "", "", "", "", "")))
        assertEquals(listOf("Luisa", "0", "3"), state.guestCsvPreview!!.rows[1].take(3))

        // Confirming creates one invitation per row, clears the preview and issues one token per
        // row, which gives 2.
        model.confirmGuestCsv()
        ok()
        assertNull(state.guestCsvPreview)
        assertEquals(listOf("created", "created"), state.guestImportRows.map { it.status })
        // Ana keeps table 1 from the original text, while Luisa gets 3 from the revision.
        val stored = synchronized(api) { api.invitations.values.filter { it.getString("eventId") == event.id }.map { it.getString("guestName") to it.getString("tableNumber") } }
        assertEquals(listOf("Ana" to "1", "Luisa" to "3"), stored)
        assertEquals(2, state.issuedInvitationTokens.size)

        model.exportGuests()
        val export = ok().exportText!!
        // The export starts with quoted column names, and every value is quoted too.
        assertTrue(export, export.startsWith("\"guestName\",") && "\"Luisa\",\"0\",\"3\"" in export)

        // Sharing writes the export into the cache's shared folder and offers it through a chooser
        // as a content URI of the sharing authority.
        model.shareGuestCsv()
        ok()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "app.torverel.dev.sharing", uri.scheme to uri.authority)
        val file = File(compose.activity.cacheDir, "shared").listFiles()!!.single { it.name == uri.lastPathSegment }
        // The shared file is the same text with a UTF-8 byte order mark in front.
        assertEquals("\uFEFF" + export, file.readText())
    }

    @Test
    fun guestLoadsAndSavesTheClaimedRsvp() {
        signIn()
        val event = createAndOpenEvent()
        model.createInvitation("Bea", 1)
        val id = ok().invitations.single().id
        // The organiser signs out and Bea signs in. The api records are then edited directly so
        // that the invitation is claimed by her and she holds the guest role on the event.
        model.logout()
        until { !state.signedIn }
        signIn(name = "Bea")
        synchronized(api) {
            api.invitations.getValue(id).put("claimedBy", state.meId)
            api.roles.getValue(event.id)[state.meId] = "guest"
        }
        model.refreshEvents()
        val seen = ok().events.single()
        assertEquals("guest", seen.role)
        model.openEvent(seen)
        until { state.claimedInvitation != null && state.sectionLoading.isEmpty() }
        assertEquals("Bea", state.claimedInvitation!!.getString("guestName"))
        // No RSVP exists until the guest saves one.
        assertNull(state.claimedRsvp)
        model.putClaimedRsvp("YES", 1, "Vegana", "Gracias", emptyMap())
        assertEquals("YES", ok().claimedRsvp!!.getString("attending"))
        val rsvp = synchronized(api) { JSONObject(api.rsvps.getValue(id).toString()) }
        assertEquals(listOf("YES", "1", "Vegana"), listOf(rsvp.getString("attending"), rsvp.getString("plusOnes"), rsvp.getString("dietaryRestrictions")))
        // Plus-ones 2 exceeds the maximum of 1 set when the invitation was created, so the call
        // ends with the generic error and the stored RSVP still has 1.
        model.putClaimedRsvp("YES", 2, "", "", emptyMap())
        assertEquals(text(R.string.event_no_se_pudo_completar_la_operacion), settle().error)
        assertEquals(1, synchronized(api) { api.rsvps.getValue(id).getInt("plusOnes") })
    }
}
