/*
 * Holds a member's user id, role, status and name, all required.
 */
package app.torverel.android

data class TorverelMember(
    val userId: String,
    val role: String,
    val status: String,
    val name: String,
)
