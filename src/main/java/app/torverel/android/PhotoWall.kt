/*
 * Shows a stateless media wall: a row of filter chips and a refresh button, optional error and
 * note text, then a lazy grid of square thumbnails with a full-width footer. All data arrives as
 * parameters and every user action leaves through the onFilter, onMore, onRefresh and onOpen
 * callbacks, so the caller owns paging and filter state. A private suspend helper separately
 * re-fetches an event's visible media on a timer through the view model.
 */
package app.torverel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

// Refreshes the event's visible media once a minute, twelve times.
private suspend fun TorverelViewModel.refreshEventMedia(event: TorverelEvent) {
    // The delay comes before each refresh, so the first fetch happens one minute after the call
    // and the last about twelve minutes in; cancelling the calling coroutine stops the loop at the
    // next delay.
    repeat(12) { delay(60_000); refreshVisibleMedia(event.id) }
}

/**
 * Loading takes precedence over hasMore in the footer, and the empty-state row appears only when
 * there is no media, no load in progress and no error.
 */
@Composable
internal fun PhotoWall(
    media: List<TorverelMedia>,
    filter: String,
    loading: Boolean,
    error: String?,
    note: String,
    hasMore: Boolean,
    onFilter: (String) -> Unit,
    onMore: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // A chip is selected only when filter equals its key exactly, so a filter value
            // outside these four keys leaves every chip unselected.
            listOf("all" to R.string.wall_all, "image" to R.string.photo, "video" to R.string.video, "ai" to R.string.wall_ai)
                .forEach { (key, label) ->
                    FilterChip(filter == key, { onFilter(key) }, { Text(stringResource(label)) })
                }
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, stringResource(R.string.refresh)) }
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        if (note.isNotBlank()) Text(note, style = MaterialTheme.typography.bodySmall)
        // Placed above the grid, so the grid below still takes the remaining height even when it
        // has no items.
        if (media.isEmpty() && !loading && error == null) shareFirstPhotoRow()
        // Adaptive cells fit as many columns of at least 110dp as the width allows; at 360dp,
        // three columns need 342dp with spacing, while four would need 458dp. weight(1f) gives the
        // grid the Column's leftover height.
        LazyVerticalGrid(
            GridCells.Adaptive(110.dp),
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying by id keeps each tile's state attached to its media item when the list
            // changes; the lazy grid rejects duplicate keys, so ids must be unique.
            items(media, key = { it.id }) { item ->
                Box(Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable { onOpen(item.id) }) {
                    // A blank fileName falls back to a generic thumbnail description.
                    AsyncImage(
                        item.thumbnail,
                        item.fileName.ifBlank { stringResource(R.string.media_thumbnail) },
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The badge is drawn only when type is exactly "video".
                    if (item.type == "video") Text(
                        stringResource(R.string.wall_video_badge),
                        Modifier.align(Alignment.BottomStart).background(MaterialTheme.colorScheme.surface).padding(4.dp),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // maxLineSpan makes the footer take a whole row whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) {
                    // With neither loading nor hasMore, the box stays empty.
                    if (loading) CircularProgressIndicator()
                    else if (hasMore) OutlinedButton(onClick = onMore) { Text(stringResource(R.string.more)) }
                }
            }
        }
    }
}
