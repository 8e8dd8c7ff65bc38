/*
 * Receipt holding a preference key, an idempotency key and, once confirmed, a job id.
 */
package app.torverel.android

data class AiAttempt(
    val storageKey: String,
    val idempotencyKey: String,
    val jobId: String?
)
