/*
 * Zero-argument callback that asks the view model to load media retention.
 */
package app.torverel.android

private class GalleryLoadRetentionAction(
    private val model: TorverelViewModel
) : () -> Unit {
    override fun invoke() {
        model.loadMediaRetention()
    }
}
