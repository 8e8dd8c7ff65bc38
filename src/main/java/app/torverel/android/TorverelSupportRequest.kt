/*
 * Holds one support request's kind, message, requested date, status and reply, all kept as plain
 * strings.
 */
package app.torverel.android

data class TorverelSupportRequest(
    val id: String,
    val kind: String,
    val message: String,
    val requestedDate: String,
    val status: String,
    val reply: String,
)
