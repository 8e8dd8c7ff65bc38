/*
 * Stores the scroll offset for the selected panel when the effect is disposed.
 */
package app.torverel.android

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class CommerceDisposableEffect(
    private val panelPositions: MutableMap<String, Int>,
    private val scroll: ScrollState,
    private val panel: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // The key is read at disposal time, so an existing entry for that panel is overwritten.
        panelPositions[panel.value] = scroll.value
    }
}
