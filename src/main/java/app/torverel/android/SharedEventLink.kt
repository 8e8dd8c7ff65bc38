/*
 * Holds the screen state for a shared event link: the resolved event, its sections, paged media
 * and any opened media item.
 */
package app.torverel.android

/**
 * The defaults describe a link that is still resolving, with the "all" filter and no cursor.
 */
data class SharedEventLink(
    val id: String, val memberEvent: TorverelEvent? = null, val publicEvent: TorverelEvent? = null,
    val sections: Map<String, List<TorverelModule>> = emptyMap(), val resolving: Boolean = true,
    val signIn: Boolean = false, val error: String? = null, val media: List<TorverelMedia> = emptyList(),
    val filter: String = "all", val cursor: String? = null,
    val loadingMedia: Boolean = false, val mediaError: String? = null,
    val viewingMedia: TorverelMedia? = null, val viewingMediaLoading: Boolean = false,
    val viewingMediaError: String? = null,
)
