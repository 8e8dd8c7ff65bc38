/*
 * Callback that selects an item for managing by writing its id into shared state.
 */
package app.torverel.android

import androidx.compose.runtime.MutableState

private class GalleryManageMediaAction(
    private val item: TorverelMedia,
    private val manageMedia: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        manageMedia.value = item.id
    }
}
