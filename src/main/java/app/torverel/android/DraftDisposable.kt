/*
 * On Compose effect disposal, clears the navigation's dirty flag and restores the shared no-op
 * discard action.
 */
package app.torverel.android

import androidx.compose.runtime.DisposableEffectResult

internal class DraftDisposable(private val navigation: DraftNavigation) : DisposableEffectResult {
    override fun dispose() {
        navigation.dirty = false
        navigation.discard = RegisterDraftDiscard
    }
}
