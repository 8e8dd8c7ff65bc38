package app.torverel.android

// False only while a busy state still belongs to the given event.
internal fun TorverelState.isLocalReadWaiting(eventId: String): Boolean =
    !busy || selected?.id != eventId
