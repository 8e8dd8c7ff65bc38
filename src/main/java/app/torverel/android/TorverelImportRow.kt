/*
 * Holds one import row's result: its number, status, error and token.
 */
package app.torverel.android

data class TorverelImportRow(
    val row: Int,
    val name: String,
    val invitationId: String,
    val status: String,
    val error: String,
    val token: String,
)
