package app.torverel.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Auth screen launcher icon, padded by 10.dp and displayed at 24.dp.
 */
internal val launcherIcon: @Composable () -> Unit = @Composable {
    val painter = painterResource(R.drawable.ic_launcher_monochrome)
    // The icon is decorative, so it has no content description. Padding comes before size, so the
    // 24.dp icon takes up 44.dp in total.
    androidx.compose.material3.Icon(
        painter = painter,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier
            .padding(10.dp)
            .size(24.dp)
    )
}
