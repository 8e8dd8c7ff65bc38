/*
 * Tracks one upload's state and progress under a UUID, tied to an event by eventId; error and
 * fileName default to empty, and retryable to false.
 */
package app.torverel.android

import java.util.UUID

data class TorverelUpload(
    val id: UUID,
    val key: String,
    val eventId: String,
    val state: String,
    val progress: Int,
    val error: String = "",
    val fileName: String = "",
    val retryable: Boolean = false,
)
