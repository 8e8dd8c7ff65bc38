/*
 * Holds one media record as an immutable data-class value.
 */
package app.torverel.android

/**
 * Only the first seven values are required; the three link fields may be null, while the rest
 * default to an empty string or zero.
 */
data class TorverelMedia(
    val id: String,
    val type: String,
    val status: String,
    val url: String?,
    val thumbnail: String?,
    val downloadUrl: String?,
    val wallVisible: Boolean,
    val ownerId: String = "",
    val errorCode: String = "",
    val sourceMediaId: String = "",
    val mimeType: String = "",
    val fileName: String = "",
    val createdAt: String = "",
    val ownerDisplayName: String = "",
    val archiveAt: String = "",
    val deleteAt: String = "",
    val estimatedDeleteAt: String = "",
    val pendingCleanupAt: String = "",
    val sourceCreatedAt: String = "",
    val width: Int = 0,
    val height: Int = 0,
)
