/*
 * Handles a tap on a media item: with a URL it opens the viewer, and without one it opens
 * management.
 */
package app.torverel.android

import androidx.compose.runtime.MutableState

private class GalleryMediaTapAction(
    private val item: TorverelMedia,
    private val model: TorverelViewModel,
    private val manageMedia: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (item.url != null) {
            model.openMediaViewer(item.id)
        } else {
            manageMedia.value = item.id
        }
    }
}
