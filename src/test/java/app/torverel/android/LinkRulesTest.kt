/*
 * Pins down the rules for turning links and pasted text into event ids and access tokens. Event
 * links must match the exact scheme, host and path and carry a lowercase UUID. Access input may be
 * a bare code or a link of the app's own frontend with token in its fragment. Invite links also
 * need a token of 16 to 256 characters, and with role=event_manager they go to the manager code
 * instead of the guest code.
 */
package app.torverel.android

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LinkRulesTest : AppTest() {
    @Test
    fun sharedEventIdTakesOnlyEventLinksWithALowercaseUuid() {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // The accepted forms are https with or without a trailing slash, and the torverel-event
        // scheme with the same host and path.
        listOf("https://events.example/event/$id", "https://events.example/event/$id/", "torverel-event://events.example/event/$id")
            .forEach { assertEquals(it, id, sharedEventId(Uri.parse(it))) }
        // Each refused link changes one thing: the scheme, a host suffix, the port, user info,
        // another host, an uppercase UUID, an extra segment, the path name, a non-UUID id, or a
        // leading segment.
        listOf(
            "http://events.example/event/$id", "https://events.example.evil/event/$id", "https://events.example:8443/event/$id",
            "https://user@events.example/event/$id", "https://invite.example/event/$id", "https://events.example/event/${id.uppercase()}",
            "https://events.example/event/$id/fotos", "https://events.example/events/$id", "https://events.example/event/1234",
            "https://events.example/x/event/$id",
        ).forEach { assertNull(it, sharedEventId(Uri.parse(it))) }
    }

    @Test
    fun accessTokenFromInputReadsCodesAndTorverelLinksOnly() {
        val context = compose.activity
        // Surrounding whitespace and the newline are trimmed from a bare code.
        assertEquals("abc123", accessTokenFromInput(context, "  abc123 \n"))
        // Reserved characters in the token survive a round trip through the link builder.
        assertEquals("a&b=c+/d", accessTokenFromInput(context, invitationLink("a&b=c+/d")))
        assertEquals("tok_1", accessTokenFromInput(context, managerInvitationLink("tok_1")))
        assertEquals("t", accessTokenFromInput(context, "https://frontend.example/wall/#x=1&token=t"))
        // A foreign host throws IllegalArgumentException, and a frontend link without a token
        // throws IllegalStateException, each with its own message.
        val foreign = assertThrows(IllegalArgumentException::class.java) { accessTokenFromInput(context, "https://evil.example/invite/#token=t") }
        assertEquals(text(R.string.ui_el_enlace_debe_pertenecer_a_torverel), foreign.message)
        val bare = assertThrows(IllegalStateException::class.java) { accessTokenFromInput(context, "https://frontend.example/invite/") }
        assertEquals(text(R.string.ui_el_enlace_no_contiene_un_codigo_de_acceso), bare.message)
    }

    @Test
    fun inviteLinksNeedTheirHostPathAndATokenOf16To256Characters() {
        // Returns the guest code left pending after the link is handled, or null when the link was
        // refused or routed to the manager code.
        fun receive(link: String): String? = model.receiveEventOrInviteLink(Uri.parse(link)).let { state.pendingCode }
        val token = "a".repeat(16)
        listOf(
            "http://invite.example/invite#token=$token", "https://evil.example/invite#token=$token", "https://invite.example/otra#token=$token",
            "https://invite.example/invite?token=$token", "https://invite.example/invite#code=$token",
            "https://invite.example/invite#token=${"a".repeat(15)}", "https://invite.example/invite#token=${"a".repeat(257)}",
        ).forEach { assertNull(it, receive(it)) }
        // Refused links leave the revision at 0. Each of the two accepted links below adds one,
        // which reaches 2.
        assertEquals(0L, state.incomingInvitationRevision)
        assertEquals(token, receive("https://dev.invite.example/invite/#token=$token"))
        // Four characters repeated 64 times gives 256, the upper bound, and these characters must
        // be percent-encoded in the fragment.
        val longest = "b&=+".repeat(64)
        assertEquals(longest, receive("https://invite.example/invite#x=1&token=${Uri.encode(longest)}"))
        assertEquals(2L, state.incomingInvitationRevision)
        // The manager link clears the guest code in both state and client and keeps the token as
        // the manager code.
        assertNull(receive("https://invite.example/invite#role=event_manager&token=$token"))
        assertEquals(token, state.pendingManagerCode)
        assertNull(model.client.pendingInvite())
    }
}
