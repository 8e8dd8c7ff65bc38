/*
 * Wraps the view model's moreImageCatalog call as a no-argument function object.
 */
package app.torverel.android

private class MoreImageCatalogRef(
    private val viewModel: TorverelViewModel
) : () -> Unit {
    override fun invoke() =
        viewModel.moreImageCatalog()
}
