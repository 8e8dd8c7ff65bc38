package app.torverel.android

import kotlinx.coroutines.delay

// Refreshes the visible media once a minute, twelve times.
private suspend fun galleryRefreshLoop(model: TorverelViewModel, eventId: String) {
    // Stops after twelve refreshes; cancelling the caller's coroutine ends it at a delay.
    repeat(12) {
        delay(60_000)
        model.refreshVisibleMedia(eventId)
    }
}
