/*
 * Holds the app's whole client-side state in one immutable value: sign-in progress and profile,
 * the event list and selected event, per-section loading and error flags, media and image-catalog
 * listings with their cursors and seen-cursor sets, invitation tokens, account exports, uploads
 * and guest CSV import. Nothing here fetches or changes data; callers read a state and build the
 * next one with copy(). A copy() that changes one field, such as a cursor, leaves related fields
 * like its seen-cursor set or its loaded and complete flags as they were unless those are passed
 * too. The two body properties are read-only aliases that recompute from constructor fields on
 * every read.
 */
package app.torverel.android

import org.json.JSONObject

/**
 * A change means a new instance, for example from copy(), so every field has a default and
 * TorverelState() is the signed-out start: authStep "login", signedIn false, and empty lists, maps
 * and sets. Equality, hashCode and copy() cover only these constructor fields. The JSONObject
 * fields compare by reference, so two states holding equal JSON content are still unequal.
 */
data class TorverelState(
    val authStep: String = "login",
    val authEmail: String = "",
    val mfaSetupKey: String? = null,
    val requiredAuthAttributes: List<String> = emptyList(),
    val resendAt: Long = 0,
    val signedIn: Boolean = false,
    val meId: String = "",
    val meName: String = "",
    val meEmail: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val editorReceipt: EditorReceipt? = null,
    val events: List<TorverelEvent> = emptyList(),
    val selected: TorverelEvent? = null,
    val sharedEvent: SharedEventLink? = null,
    val eventSection: String = "info",
    val sectionLoading: Set<String> = emptySet(),
    val sectionErrors: Map<String, String> = emptyMap(),
    val infoLoading: Boolean = false,
    val infoError: String? = null,
    val mediaLoading: Boolean = false,
    val mediaError: String? = null,
    val mediaLoaded: Boolean = false,
    val mediaForWall: Boolean = false,
    val imageCatalog: List<TorverelMedia> = emptyList(),
    val imageCatalogSelections: Map<String, TorverelMedia> = emptyMap(),
    val imageCatalogLoading: Boolean = false,
    val imageCatalogError: String? = null,
    val imageCatalogCursor: String? = null,
    val imageCatalogLoaded: Boolean = false,
    val imageCatalogComplete: Boolean = false,
    val imageCatalogSearch: String = "",
    val imageCatalogNote: String = "",
    val imageCatalogSeenCursors: Set<String> = emptySet(),
    val issuedInvitationTokens: Map<String, String> = emptyMap(),
    val issuedInvitationId: String? = null,
    val incomingInvitation: Boolean = false,
    val incomingInvitationRevision: Long = 0,
    val guestsLoaded: Boolean = false,
    val media: List<TorverelMedia> = emptyList(),
    val mediaCursor: String? = null,
    val mediaFilter: String = "all",
    val mediaSearch: String = "",
    val mediaPagingNote: String = "",
    val mediaSeenCursors: Set<String> = emptySet(),
    val mediaSummary: TorverelMediaSummary? = null,
    val viewingMedia: TorverelMedia? = null,
    val mediaViewerRevision: Long = 0,
    val styles: List<TorverelStyle> = emptyList(),
    val jobs: List<TorverelJob> = emptyList(),
    val guests: List<TorverelGuest> = emptyList(),
    val invitations: List<TorverelInvitation> = emptyList(),
    val members: List<TorverelMember> = emptyList(),
    val modules: Map<String, List<TorverelModule>> = emptyMap(),
    val publicSections: Map<String, List<TorverelModule>> = emptyMap(),
    val packs: List<TorverelPack> = emptyList(),
    val plans: List<TorverelPlan> = emptyList(),
    val orders: List<TorverelOrder> = emptyList(),
    val supportRequests: List<TorverelSupportRequest> = emptyList(),
    val tableGuests: List<TorverelTableGuest> = emptyList(),
    val invitationMessages: Map<String, String> = emptyMap(),
    val duplicates: List<TorverelDuplicate> = emptyList(),
    val duplicateIndexNote: String = "",
    val duplicateMedia: Map<String, TorverelMedia> = emptyMap(),
    val messageErrors: Map<String, String> = emptyMap(),
    val messageProgress: String = "",
    val retentionMedia: List<TorverelMedia> = emptyList(),
    val retentionNote: String = "",
    val mediaActionErrors: Map<String, String> = emptyMap(),
    val claimedRsvp: JSONObject? = null,
    val claimedInvitation: JSONObject? = null,
    val exportText: String? = null,
    val accountExportStatus: String = "",
    val accountExportUrl: String? = null,
    val accountOriginals: List<AccountOriginal> = emptyList(),
    val accountMediaCursor: String? = null,
    val accountNextMediaCursor: String? = null,
    val accountPreviousMediaCursors: List<String> = emptyList(),
    val invite: JSONObject? = null,
    val resolvedInvitationToken: String? = null,
    val pendingCode: String? = null,
    val pendingManagerCode: String? = null,
    val issuedTokenKind: String = "guest",
    val comparison: Pair<TorverelMedia, TorverelMedia>? = null,
    val issuedToken: String? = null,
    val wallToken: String? = null,
    val uploads: List<TorverelUpload> = emptyList(),
    val aiQuota: JSONObject? = null,
    val guestCsvPreview: GuestCsvPreview? = null,
    val guestCsvImportAttempted: Boolean = false,
    val guestImportRows: List<TorverelImportRow> = emptyList()
) {
    // Declared in the class body rather than the constructor, so it has no backing field and is
    // left out of equals, hashCode, toString and copy(). It simply returns incomingInvitation on
    // each read: after state.copy(incomingInvitation = true) it reads true, and it can never
    // differ from that field. To change it, copy with incomingInvitation.
    val incomingInvitationPending: Boolean
        get() = incomingInvitation

    // Returns the very same map object as issuedInvitationTokens, with no transformation, so its
    // keys and values are exactly the stored tokens map. Like the property above, it is outside
    // equality and copy(), and a new map given to copy(issuedInvitationTokens = ...) shows up here
    // at once.
    val issuedInvitationLinks: Map<String, String>
        get() = issuedInvitationTokens
}
