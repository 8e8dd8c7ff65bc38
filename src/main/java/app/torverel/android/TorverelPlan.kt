/*
 * Holds one plan's guest, media and AI limits, its price amount and its modules; retention, beta
 * and modules default to zero, false and empty.
 */
package app.torverel.android

data class TorverelPlan(
    val id: String,
    val name: String,
    val guestLimit: Int,
    val mediaLimit: Int,
    val aiLimit: Int,
    val retentionDays: Int = 0,
    val amount: String,
    val beta: Boolean = false,
    val modules: List<String> = emptyList(),
)
