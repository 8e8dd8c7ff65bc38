package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TorverelViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {

    private var sharedEventRead: Job? = null

    private var sharedEventReader: Pair<String, String>? = null

    private var sharedMediaRead: Job? = null

    private var sharedMediaViewerRead: Job? = null

    internal val client = TorverelClient()

    internal val mutable = MutableStateFlow(TorverelState())

    private val state: StateFlow<TorverelState> = mutable.asStateFlow()

    fun loadSharedMedia(filter: String, append: Boolean) {
        val sharedEvent = mutable.value.sharedEvent ?: return
        // Appending needs a cursor and no read in progress; otherwise the same page could be
        // fetched twice.
        if (sharedEvent.publicEvent == null || (append && (sharedEvent.loadingMedia || sharedEvent.cursor == null))) return
        // A fresh list may not contain the item being viewed, so the viewer is closed first.
        if (!append) closeSharedMediaViewer()
        sharedMediaRead?.cancel()
        val sharedEventId = sharedEvent.id
        // Every update goes through the event id, so a result that lands after the link was
        // dismissed or replaced is dropped instead of overwriting another event.
        updateSharedEvent(sharedEventId) { current ->
            current.copy(
                filter = filter,
                loadingMedia = true,
                mediaError = null,
                media = if (append) current.media else emptyList(),
                cursor = if (append) current.cursor else null,
            )
        }
        sharedMediaRead = viewModelScope.launch {
            try {
                val query = buildList {
                    if (filter != "all") add("type=$filter")
                    // The cursor comes from the server as is and is encoded before going into the
                    // query string.
                    if (append) add("cursor=${Uri.encode(sharedEvent.cursor)}")
                }.joinToString("&")
                val page = io {
                    client.publicGet(
                        "/public/events/${sharedEvent.id}/media" + if (query.isEmpty()) "" else "?$query",
                    )
                }
                val items = media(page.optJSONArray("items"), true)
                // A blank, "null" or repeated cursor means there are no more pages
                val next = page.optString("nextCursor").takeIf {
                    it.isNotBlank() && it != "null" && (!append || it != sharedEvent.cursor)
                }
                updateSharedEvent(sharedEventId) { current ->
                    val mergedMedia = (current.media + items).distinctBy(TorverelMedia::id)
                    current.copy(
                        loadingMedia = false,
                        media = mergedMedia,
                        cursor = next,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled read ends quietly and never shows up as a media error.
                throw error
            } catch (error: Exception) {
                // A 404 means the event is no longer published; the link is resolved again instead
                // of showing an error.
                if (error is ApiException && error.status == 404) {
                    refreshUnavailableSharedEvent(sharedEvent.id)
                    return@launch
                }
                updateSharedEvent(sharedEventId) { current ->
                    current.copy(
                        loadingMedia = false,
                        mediaError = readError(error),
                    )
                }
            }
        }
    }

    internal fun refreshUnavailableSharedEvent(eventId: String) {
        val sharedEvent = mutable.value.sharedEvent ?: return
        if (sharedEvent.id != eventId) return
        sharedEventReader = null
        sharedMediaRead?.cancel()
        sharedMediaViewerRead?.cancel()
        // Reset the link to a bare one, keeping only the chosen filter, and read it again
        mutable.update {
            // The link may have changed since the check above; if so the state is left as it is.
            val current = it.sharedEvent?.takeIf { current -> current.id == eventId } ?: return@update it
            it.copy(
                sharedEvent = SharedEventLink(
                    id = eventId,
                    filter = current.filter,
                ),
            )
        }
        resolveSharedEvent(force = true, loadWall = false)
    }

    private inline fun updateSharedEvent(
        eventId: String,
        change: (SharedEventLink) -> SharedEventLink,
    ) {
        mutable.update {
            // With no link, or a link for another event, the state is returned unchanged.
            val current = it.sharedEvent?.takeIf { event -> event.id == eventId } ?: return@update it
            it.copy(sharedEvent = change(current))
        }
    }

    fun openSharedMediaViewer(mediaId: String) {
        val sharedEvent = mutable.value.sharedEvent ?: return
        val publicEvent = sharedEvent.publicEvent ?: return
        if (!moduleEnabled(publicEvent, "photo-wall")) return
        // Falls back to the item already on screen, so the viewer can reopen it even after the
        // list was reset.
        val media = sharedEvent.media.firstOrNull { item -> item.id == mediaId }
            ?: sharedEvent.viewingMedia?.takeIf { item -> item.id == mediaId }
            ?: return
        sharedMediaViewerRead?.cancel()
        updateSharedEvent(sharedEvent.id) { current ->
            current.copy(viewingMedia = media, viewerLoading = true, viewerError = null)
        }
        sharedMediaViewerRead = viewModelScope.launch {
            try {
                val publishedEvent = io {
                    client.publicGet("/public/events/${sharedEvent.id}")
                }.eventData()
                val publicMedia = media(publishedEvent.optJSONObject("media"), publicEvent = true)
                connectedMediaPager(
                    publicMedia,
                    mediaId,
                    this@TorverelViewModel,
                )
                val viewingMedia = connectedMediaPagerViewing(mediaId, publicMedia)
                updateSharedEvent(sharedEvent.id) { current ->
                    current.copy(
                        viewingMedia = viewingMedia,
                        viewerLoading = false,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is ApiException && error.status == 404) {
                    refreshUnavailableSharedEvent(sharedEvent.id)
                }
            }
        }
    }

    fun closeSharedMediaViewer() {
        sharedMediaViewerRead?.cancel()
        // The viewer read is cancelled even when there is no link left to update.
        val eventId = mutable.value.sharedEvent?.id ?: return
        updateSharedEvent(eventId) { current ->
            current.copy(viewingMedia = null, viewerLoading = false, viewerError = null)
        }
    }

    fun signInForSharedEvent() {
        val sharedEvent = mutable.value.sharedEvent ?: return
        // Kept in saved state so the sign-in request survives process recreation.
        savedState["sharedEventSignIn"] = true
        updateSharedEvent(sharedEvent.id) { it.copy(showAuth = true) }
    }

    fun dismissSharedEvent() {
        sharedEventRead?.cancel()
        sharedMediaRead?.cancel()
        sharedMediaViewerRead?.cancel()
        sharedEventReader = null
        savedState.remove<String>("sharedEventId")
        savedState.remove<Boolean>("sharedEventSignIn")
        mutable.update {
            it.copy(sharedEvent = null)
        }
    }

    fun openSharedMemberEvent() {
        val member = mutable.value.sharedEvent?.memberEvent ?: return
        // Checked before dismissing, so the link is not lost when the event cannot be opened.
        if (mutable.value.busy) return
        dismissSharedEvent()
        openEvent(member, openWall = moduleEnabled(member, "photo-wall"))
    }

}
