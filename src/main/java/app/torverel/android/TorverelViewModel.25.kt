package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(
        TorverelState(
            apiBase = savedBase,
            lastGuestUrl = savedGuestUrl,
            theme = savedTheme,
            androidHiddenEventIds = savedAndroidHiddenEventIds,
            androidEventVisibilityOverrides = savedAndroidEventVisibilityOverrides,
            androidPinnedEventIds = savedAndroidPinnedEventIds,
            androidRecentEventIds = savedAndroidRecentEventIds
        )
    )
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    private var imageCatalogRequest = 0L

    private fun mediaPath(eventId: String, snapshot: TorverelState, cursor: String? = null): String {
        val params = mutableListOf<String>()
        // Managers outside the wall view also filter by upload status; unknown filters fall back to "all".
        if (snapshot.selected?.role == "event_manager" && !snapshot.mediaForWall) {
            params += "status=" + when (snapshot.mediaFilter) {
                "pending_upload", "processing", "rejected", "failed", "archived" -> snapshot.mediaFilter
                else -> "all"
            }
        }
        // A status filter is never also sent as type, and "all" adds neither parameter.
        if (snapshot.mediaFilter in listOf("image", "video", "ai")) {
            params += "type=${snapshot.mediaFilter}"
        }
        if (snapshot.mediaSearch.isNotBlank()) {
            params += "search=" + Uri.encode(snapshot.mediaSearch)
        }
        cursor?.let { params += "cursor=" + Uri.encode(it) }
        // No parameters leaves the bare path, such as "/events/e1/media". With filter "image" and
        // search "a b" it becomes "/events/e1/media?type=image&search=a%20b".
        return "/events/$eventId/media" + params.takeIf { it.isNotEmpty() }?.joinToString("&", prefix = "?").orEmpty()
    }

    fun filterMedia(filter: String, search: String) = localRead("media") {
        val event = requireNotNull(mutable.value.selected)
        // && binds tighter than ||, so only event managers may pass the upload-status filters.
        require(filter in listOf("all", "image", "video", "ai") || event.role == "event_manager" && filter in listOf("pending_upload", "processing", "rejected", "failed", "archived"))
        // The 180 limit is checked before trimming, so surrounding spaces count.
        require(search.length <= 180)
        // Items, cursors, selections and detail are cleared before the refresh so results for the
        // old filter are not shown.
        mutable.update {
            it.copy(
                mediaLoaded = false,
                mediaItems = emptyList(),
                mediaNextCursor = null,
                mediaFilter = filter,
                mediaSearch = search.trim(),
                mediaCursor = "",
                mediaSelectedIds = emptySet(),
                mediaDetail = null
            )
        }
        refreshMediaInternal(event.id, false)
    }

    fun refreshMediaSummary() = localRead("summary") {
        val eventId = mutable.value.selected?.id ?: return@localRead
        refreshMediaSummaryInternal(eventId)
    }

    fun loadImageCatalog(search: String = "") {
        if (search.length > 180) return
        if (mutable.value.selected == null) return
        val requestedSearch = search.trim()
        imageCatalogRequest++
        mutable.update {
            it.copy(
                imageCatalogItems = it.imageCatalogSelections.values.toList(),
                imageCatalogCursor = null,
                imageCatalogLoading = false,
                imageCatalogLoaded = false,
                imageCatalogSearch = requestedSearch,
                localReadError = "",
                imageCatalogSelectedIds = emptySet()
            )
        }
        queryImageCatalog(false)
    }

    fun moreImageCatalog() {
        // Pages only while no query is running and a cursor remains, which prevents overlapping
        // page requests.
        if (!mutable.value.imageCatalogLoading && mutable.value.imageCatalogCursor != null) queryImageCatalog(true)
    }
}
