package app.torverel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * A "share your first photo" row with the gallery icon.
 */
internal val shareFirstPhotoRow: @Composable () -> Unit = @Composable {
    // The spacedBy gap of 14.dp goes only between the icon and the text. The 18.dp padding
    // surrounds the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        androidx.compose.material3.Icon(
            painter = painterResource(id = R.drawable.nav_gallery),
            contentDescription = null,
            modifier = Modifier.size(32.dp)
        )
        Text(
            text = stringResource(R.string.visual_share_first_photo),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * The RowScope receiver means this runs only inside a Row, so the Spacer width is the horizontal
 * gap between the icon and the label.
 */
internal val openPhotoGalleryContent: @Composable RowScope.() -> Unit = @Composable {
    androidx.compose.material3.Icon(
        painter = painterResource(id = R.drawable.nav_gallery),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.visual_open_photo_gallery))
}

internal val aiPhotosContent: @Composable RowScope.() -> Unit = @Composable {
    androidx.compose.material3.Icon(
        painter = painterResource(id = R.drawable.nav_ai),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.visual_ai_photos))
}

/**
 * Text only, with no icon or spacer, unlike the other RowScope contents.
 */
internal val manageMediaContent: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.visual_manage_my_media))
}

/**
 * The tab positions are ignored and nothing is emitted, so a tab row given this slot draws no
 * indicator.
 */
internal val tabIndicatorContent: @Composable (tabPositions: List<TabPosition>) -> Unit = @Composable { _ -> }

/** Empty composable slot. */
internal val placeholderContent: @Composable () -> Unit = @Composable { }
