/*
 * Renders one gallery card as a square media area above a caption column, and supplies localized
 * labels for media types and statuses. The square shows either the cropped thumbnail or a
 * placeholder text. A thumbnail load error sets the failed flag, so the next recomposition shows
 * the placeholder instead. A corner button writes the item's id into manageMedia. The caption
 * shows the owner's name, a label for the current user's own items, or the media type, and it adds
 * a status line unless the item is ready.
 */
package app.torverel.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

/**
 * failed and manageMedia are passed-in state holders. This function reads and sets failed but only
 * ever sets manageMedia, so both values last beyond this card's composition for as long as the
 * holders are kept.
 */
@Composable
private fun ColumnScope.GalleryCardContent(
    item: TorverelMedia,
    failed: MutableState<Boolean>,
    manageMedia: MutableState<String>,
    textContext: Context,
    state: TorverelState
) {
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f),
        contentAlignment = Alignment.TopStart
    ) {
        // A null thumbnail and an earlier load failure give the same placeholder. Once failed is
        // true, this card makes no further load attempt while the flag stays set.
        if (item.thumbnail == null || failed.value) {
            Text(
                stringResource(R.string.ex_photo_unavailable),
                Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Crop fills the square box and trims the overflow. A blank file name, including one
            // with only whitespace, falls back to the generic thumbnail description. The error
            // callback is remembered per failed holder, so each recomposition passes the same
            // lambda.
            AsyncImage(
                model = item.thumbnail,
                contentDescription = item.fileName.ifBlank { stringResource(R.string.media_thumbnail) },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                // Remember the failure so the placeholder text is shown instead
                onError = remember(failed) { { _: AsyncImagePainter.State.Error -> failed.value = true } }
            )
        }
        // Only the exact type string "video" gets the bottom-left label, drawn on the surface
        // colour over the image.
        if (item.type == "video") {
            Text(
                stringResource(R.string.ui_videos),
                Modifier
                    .align(Alignment.BottomStart)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(6.dp),
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The click lambda is remembered per holder and item, so a different item gives a new
        // lambda that captures its own id.
        IconButton(
            onClick = remember(manageMedia, item) { { manageMedia.value = item.id } },
            modifier = Modifier.align(Alignment.TopEnd).size(48.dp),
            content = { MediaMenuContent(textContext, item) }
        )
    }
    Column(
        Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The first matching case wins. A non-blank display name beats the ownership check, so an
        // item the current user owns that also has a name shows the name. Only unnamed items fall
        // back to the own-item label or the type name.
        Text(
            text = when {
                item.ownerDisplayName.isNotBlank() -> item.ownerDisplayName
                item.ownerId == state.meId -> stringResource(R.string.ui_compartido_por_ti)
                else -> mediaTypeName(item.type)
            },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        // Ready items get no status line. Every other status gets one, including unknown ones.
        if (item.status != "ready") {
            Text(statusName(item.status), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Any type other than "video" is labelled as a photo, including empty or unrecognized strings.
 */
@Composable
internal fun mediaTypeName(type: String): String =
    stringResource(if (type == "video") R.string.video else R.string.photo)

/**
 * queued and pending_upload share one label. An unrecognized status is shown as its raw string, so
 * "uploading" is displayed as uploading.
 */
@Composable
internal fun statusName(status: String): String = when (status) {
    "ready" -> stringResource(R.string.status_ready)
    "processing" -> stringResource(R.string.status_processing)
    "rejected" -> stringResource(R.string.status_rejected)
    "failed" -> stringResource(R.string.status_failed)
    "queued", "pending_upload" -> stringResource(R.string.status_queued)
    "cancelled" -> stringResource(R.string.status_cancelled)
    "expired" -> stringResource(R.string.status_expired)
    "draft" -> stringResource(R.string.status_draft)
    "closed" -> stringResource(R.string.status_closed)
    "requested" -> stringResource(R.string.status_requested)
    "not_requested" -> stringResource(R.string.status_not_requested)
    "archived" -> stringResource(R.string.ui_archivado)
    else -> status
}
