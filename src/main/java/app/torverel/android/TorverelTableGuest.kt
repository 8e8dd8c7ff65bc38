/*
 * Pairs a guest's name with a table and an attendance value as strings; initials default to empty.
 */
package app.torverel.android

data class TorverelTableGuest(
    val name: String,
    val table: String,
    val attending: String,
    val initials: String = "",
)
