/*
 * Exercises invitation deep links from end to end. A link delivered to the activity becomes a
 * pending code, which is then resolved, answered and claimed by another account, while a manager
 * link becomes a separate pending manager code. issueInvitations signs in, creates one guest
 * invitation and one manager invitation, and returns the event with both tokens, so each test
 * starts in the organiser's session. The second test checks that unknown codes, RSVPs above the
 * allowed plus-ones, mismatched codes and a self-claim of the manager link are all refused without
 * storing an answer.
 */
package app.torverel.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InvitationTest : AppTest() {
    /**
     * Hands the link to the running activity as an ACTION_VIEW new intent, on the UI thread.
     */
    private fun open(link: String) = compose.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun issueInvitations(maxPlusOnes: Int): Triple<TorverelEvent, String, String> {
        signIn()
        val event = createAndOpenEvent("Boda de Eva")
        model.createInvitation("Eva", maxPlusOnes)
        // Waits for the token and for busy to clear; the token must also be recorded under the new
        // invitation's id.
        until { state.issuedToken != null && !state.busy }
        val token = state.issuedToken!!
        assertEquals(token, state.issuedInvitationTokens[state.issuedInvitationId])
        // Inviting a manager replaces the issued token, which is why the guest token is captured
        // first.
        model.inviteManager()
        until { state.issuedTokenKind == "event_manager" && !state.busy }
        return Triple(event, token, state.issuedToken!!)
    }

    @Test
    fun invitationLinkLeadsToRsvpClaimAndManagerClaim() {
        val (event, token, managerToken) = issueInvitations(maxPlusOnes = 1)
        val invitationId = stubs.api.invitationTokens.getValue(token)
        model.logout()
        until { !state.signedIn }
        // The link is opened while signed out. The code stays pending in both state and client,
        // and the sign-in screen shows the waiting-invitation text.
        open("https://invite.example/invite#token=$token")
        until { state.pendingCode == token }
        assertTrue(state.incomingInvitation)
        assertEquals(token, model.client.pendingInvite())
        compose.onNodeWithText(text(R.string.auth_tu_invitacion_te_espera_al_entrar)).assertExists()
        model.resolveInvitation(token)
        until { state.invite != null }
        assertEquals("Eva", state.invite!!.getJSONObject("invitation").getString("guestName"))
        // An answer with one companion is allowed, because issueInvitations was called with
        // maxPlusOnes 1 here.
        model.rsvp(token, "YES", 1, "Sin gluten", "Allí estaremos")
        until { !state.busy && state.invite?.optJSONObject("rsvp") != null }
        assertEquals(text(R.string.event_respuesta_guardada), state.notice)
        assertEquals(1, stubs.api.rsvps.getValue(invitationId).getInt("plusOnes"))

        // A second account claims the invitation. It gains the guest role on the event, is
        // recorded as claimedBy, and the client's pending invite is cleared.
        signIn(newEmail(), "Luis")
        model.claim(token)
        until { !state.busy && state.events.any { it.id == event.id } }
        assertEquals("guest", state.events.single { it.id == event.id }.role)
        assertEquals(state.meId, stubs.api.invitations.getValue(invitationId).getString("claimedBy"))
        assertNull(model.client.pendingInvite())
        assertTrue(model.acceptIncomingInvitation())
        assertFalse(state.incomingInvitation)

        // A manager-role link sets only the manager code and leaves no guest code pending.
        open("https://invite.example/invite#role=event_manager&token=$managerToken")
        until { state.pendingManagerCode == managerToken }
        assertNull(state.pendingCode)
        model.dismissIncomingInvitation()
        assertFalse(state.incomingInvitation)
        // The claim succeeds because Luis is not the inviter, and it clears the manager code in
        // both state and client.
        model.claimManager(state.pendingManagerCode!!)
        until { !state.busy && state.events.any { it.id == event.id && it.role == "event_manager" } }
        assertEquals(text(R.string.event_ahora_organizas_el_evento), state.notice)
        assertNull(state.pendingManagerCode)
        assertNull(model.client.pendingManagerInvite())
    }

    @Test
    fun invitationActionsRefuseWhatDoesNotMatch() {
        val (_, token, managerToken) = issueInvitations(maxPlusOnes = 0)
        val invitationId = stubs.api.invitationTokens.getValue(token)
        // A 43-character code that matches no token sets an error and leaves invite null.
        model.resolveInvitation("z".repeat(43))
        until { state.error != null }
        assertNull(state.invite)
        model.resolveInvitation(token)
        until { state.invite != null }
        // Plus-ones 1 exceeds the maximum of 0 passed to issueInvitations, so the operation is
        // refused.
        model.rsvp(token, "YES", 1, "", "")
        until { state.error != null && !state.busy }
        assertEquals(text(R.string.event_no_se_pudo_completar_la_operacion), state.error)
        // A code different from the resolved one fails with the view_invitation text, and no RSVP
        // is stored for the invitation.
        model.rsvp("otro-codigo-de-invitacion", "NO", 0, "", "")
        until { state.error != null && !state.busy }
        assertEquals(text(R.string.view_invitation), state.error)
        assertNull(stubs.api.rsvps[invitationId])
        // The inviter cannot claim its own manager invitation; the code stays pending for another try.
        open("https://invite.example/invite#role=event_manager&token=$managerToken")
        until { state.pendingManagerCode == managerToken }
        model.claimManager(managerToken)
        until { state.error != null && !state.busy }
        assertEquals(managerToken, state.pendingManagerCode)
        assertNotNull(model.client.pendingManagerInvite())
    }
}
