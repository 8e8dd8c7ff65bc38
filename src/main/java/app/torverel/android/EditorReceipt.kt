/*
 * Value record of one editor operation, tied to an event, session and epoch, with optional target
 * and recipient details.
 */
package app.torverel.android

data class EditorReceipt(
    val operationId: String,
    val kind: EditorOperationKind,
    val eventId: String,
    val sessionId: String,
    val sessionEpoch: Long,
    val targetId: String?,
    val recipientId: String? = null,
    val token: String? = null,
    val recipientName: String = ""
)
