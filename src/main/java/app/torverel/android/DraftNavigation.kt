package app.torverel.android

// Whether the open draft has unsaved edits, and the action that discards them.
class DraftNavigation {
    /**
     * Starts clean with a no-op discard until a draft sets them.
     */
    var dirty = false
    var discard: () -> Unit = {}
}
