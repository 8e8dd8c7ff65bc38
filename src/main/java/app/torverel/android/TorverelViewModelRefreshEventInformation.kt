/*
 * Delegates to loadGuestTablesInternal, passing only the event's id.
 */
package app.torverel.android

internal suspend fun TorverelViewModel.refreshEventInformationLoad(event: TorverelEvent) {
                loadGuestTablesInternal(event.id)
            }
