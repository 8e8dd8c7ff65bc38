package app.torverel.android

/**
 * Every field has a default, so TorverelMediaSummary() yields empty counts with complete false.
 */
data class TorverelMediaSummary(
    val counts: Map<String, Long> = emptyMap(),
    val ownCount: Long = 0L,
    val ownerCounts: Map<String, Long> = emptyMap(),
    val complete: Boolean = false,
    val pages: Int = 0,
    val note: String = "",
)
