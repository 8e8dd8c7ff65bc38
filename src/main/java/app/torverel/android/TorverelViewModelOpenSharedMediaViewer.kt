/*
 * Loads one media item for the shared-event viewer and puts it in place in the shared event's
 * media list. If the server no longer returns that item with a URL, the item is removed and an
 * unavailable message is shown instead. A 404 failure refreshes the whole shared event, and other
 * failures set the viewer error. All state changes apply only while the viewer still shows the
 * same event and media.
 */
package app.torverel.android

import android.app.Application
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun TorverelViewModel.openSharedMediaViewerLoad(mediaId: String, link: SharedEventLink) {
    val failure = try {
        // For mediaId "a b" and filter "photo" this gives "mediaId=a%20b&type=photo"; the filter
        // "all" adds no type.
        val query = "mediaId=${Uri.encode(mediaId)}" + if (link.filter == "all") "" else "&type=${link.filter}"
        val freshMedia = io { client.publicGet("/public/events/${link.id}/media?$query") }.optJSONArray("items").media(true)
            .firstOrNull { it.id == mediaId && it.url != null }
        mutable.update { state ->
            state.copy(sharedEvent = state.sharedEvent?.takeIf { it.id == link.id && it.viewingMedia?.id == mediaId }?.let { current ->
                if (freshMedia == null) {
                    current.copy(
                        media = current.media.filterNot { it.id == mediaId },
                        viewingMediaLoading = false,
                        viewingMediaError = getApplication<Application>().getString(R.string.ex_photo_unavailable)
                    )
                } else {
                    current.copy(media = current.media.map { if (it.id == mediaId) freshMedia else it }, viewingMedia = freshMedia, viewingMediaLoading = false)
                }
            } ?: state.sharedEvent)
        }
        // On success, returning here skips the failure handling below.
        return
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error
    }
    // The user may have left this media while the request ran.
    if (mutable.value.sharedEvent?.takeIf { it.id == link.id }?.viewingMedia?.id != mediaId) return
    if (failure is ApiException && failure.status == 404) {
        refreshUnavailableSharedEvent(link.id)
    } else {
        mutable.update { state ->
            state.copy(sharedEvent = state.sharedEvent?.takeIf { it.id == link.id }?.copy(viewingMediaLoading = false, viewingMediaError = readError(failure)) ?: state.sharedEvent)
        }
    }
}
