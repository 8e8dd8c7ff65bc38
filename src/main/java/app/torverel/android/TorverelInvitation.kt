/*
 * Holds one invitation as an immutable data class; the last five fields default to zero or empty
 * strings when omitted.
 */
package app.torverel.android

data class TorverelInvitation(
    val id: String,
    val name: String,
    val maxPlusOnes: Int,
    val table: String,
    val claimed: Boolean,
    val revoked: Boolean,
    val registeredCompanions: Int = 0,
    val principalId: String = "",
    val contactPhone: String = "",
    val initials: String = "",
    val claimedBy: String = "",
)
