/*
 * Immutable record of one media original's identity, file name, type and download location.
 */
package app.torverel.android

data class AccountOriginal(val mediaId: String, val fileName: String, val mimeType: String, val downloadUrl: String)
