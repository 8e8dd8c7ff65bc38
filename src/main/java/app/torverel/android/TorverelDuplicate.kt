/*
 * Data class holding ids, a reason string and a complete flag.
 */
package app.torverel.android

data class TorverelDuplicate(val ids: List<String>, val reason: String, val complete: Boolean)
