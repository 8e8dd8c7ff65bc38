package app.torverel.android

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class GalleryImageErrorHandler(
    private val failedDelegate: MutableState<Boolean>
) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(it: AsyncImagePainter.State.Error) {
        // Only ever sets the flag; nothing here clears it on later success.
        failedDelegate.value = true
    }
}
