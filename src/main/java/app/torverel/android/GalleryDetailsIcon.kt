/*
 * Draws a 28dp circular info icon for one media item, with a spoken label made from the localized
 * details text and the item's name.
 */
package app.torverel.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun MediaMenuContent(textContext: Context, item: TorverelMedia) {
    Icon(
        painter = painterResource(R.drawable.nav_info),
        contentDescription = textContext.getString(R.string.ex_gallery_details) + " · " + item.fileName.ifBlank { mediaTypeName(item.type) },
        modifier = Modifier
            .size(28.dp)
            .background(
                MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                CircleShape
            )
            .padding(4.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
