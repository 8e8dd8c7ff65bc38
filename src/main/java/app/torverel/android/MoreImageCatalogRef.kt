package app.torverel.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference whose invoke calls moreImageCatalog on the captured view model.
 */
private class MoreImageCatalogRef(
    viewModel: TorverelViewModel
) : FunctionReferenceImpl(0, viewModel, TorverelViewModel::class.java, "moreImageCatalog", "moreImageCatalog()V", 0),
    () -> Any? {
    override fun invoke() =
        (receiver as TorverelViewModel).moreImageCatalog()
}
