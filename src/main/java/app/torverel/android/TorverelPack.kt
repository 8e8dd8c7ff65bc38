/*
 * Holds one pack as plain data; only amountMinor is nullable, and it defaults to null.
 */
package app.torverel.android

data class TorverelPack(
    val id: String,
    val kind: String,
    val name: String,
    val amount: String,
    val unitValue: Int = 0,
    val planId: String = "",
    val amountMinor: Long? = null,
    val currency: String = ""
)
