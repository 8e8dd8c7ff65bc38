/*
 * Describes a selectable style by id, name and description; emoji defaults to empty and etaSeconds
 * to null.
 */
package app.torverel.android

data class TorverelStyle(
    val id: String,
    val name: String,
    val description: String,
    val emoji: String = "",
    val etaSeconds: Int? = null,
)
