/*
 * Error callback for an async image load that sets a shared flag to true; nothing here sets it
 * back.
 */
package app.torverel.android

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class GalleryImageErrorHandler(
    private val failed: MutableState<Boolean>
) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(error: AsyncImagePainter.State.Error) {
        failed.value = true
    }
}
