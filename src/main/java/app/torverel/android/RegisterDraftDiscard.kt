/*
 * Shared no-op lambda that DraftDisposable restores as the discard action.
 */
package app.torverel.android

internal val RegisterDraftDiscard = {}
