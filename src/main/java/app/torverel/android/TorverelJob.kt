/*
 * Immutable job record; resultMediaId is nullable, while the last three fields default to empty
 * strings.
 */
package app.torverel.android

data class TorverelJob(
    val id: String,
    val status: String,
    val styleId: String,
    val resultMediaId: String?,
    val sourceMediaId: String = "",
    val createdAt: String = "",
    val errorCode: String = "",
)
