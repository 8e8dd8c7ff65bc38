/*
 * Zero-argument callback that asks the view model to load duplicates.
 */
package app.torverel.android

private class GalleryLoadDuplicatesAction(
    private val model: TorverelViewModel
) : () -> Unit {
    override fun invoke() {
        model.loadDuplicates()
    }
}
