/*
 * Zero-argument callback that asks the view model to refresh media.
 */
package app.torverel.android

private class GalleryRefreshMediaAction(
    private val model: TorverelViewModel
) : () -> Unit {
    override fun invoke() {
        model.refreshMedia()
    }
}
