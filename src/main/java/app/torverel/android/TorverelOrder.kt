/*
 * Holds one order as plain data; id, kind, status and quote have no defaults, quantity defaults to
 * 1 and units to 0.
 */
package app.torverel.android

data class TorverelOrder(
    val id: String,
    val kind: String,
    val status: String,
    val packId: String = "",
    val planId: String = "",
    val quantity: Int = 1,
    val units: Int = 0,
    val quote: String,
    val createdAt: String = "",
    val resolvedAt: String = "",
    val name: String = ""
)
