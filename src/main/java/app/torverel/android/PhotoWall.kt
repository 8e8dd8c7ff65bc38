package app.torverel.android

import kotlinx.coroutines.delay

// Refreshes the event's visible media once a minute, twelve times.
private suspend fun TorverelViewModel.refreshEventMedia(event: TorverelEvent) {
    // The first refresh comes only after a minute's wait; the loop ends after about twelve
    // minutes.
    repeat(12) { delay(60_000); refreshVisibleMedia(event.id) }
}
