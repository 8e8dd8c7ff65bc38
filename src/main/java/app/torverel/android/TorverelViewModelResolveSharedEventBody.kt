/*
 * Resolves a shared event link into state. Signed-in users are first tried as members; otherwise,
 * or on access errors, the public event loads with its venues, details and menus sections and,
 * optionally, its photo wall.
 */
package app.torverel.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun TorverelViewModel.resolveSharedEventBody(snapshot: TorverelState, link: SharedEventLink, loadWall: Boolean) {
    try {
        val collaboratedEvent = if (!snapshot.signedIn) null
        else try {
            io { client.get("/events/${link.id}") }.let {
                val role = canonicalRole(it.getJSONObject("membership").optString("role"))
                // The member event is kept only for guest or event_manager roles; any other role
                // yields null and falls through to the public view.
                it.getJSONObject("event").event(role).takeIf { role in listOf("guest", "event_manager") }
            }
        } catch (error: ApiException) {
            // No member access: fall back to the public view of the event.
            if (error.status in listOf(401, 403, 404, 409)) null else throw error
        }
        if (collaboratedEvent != null) {
            // Every update checks that the shared event id still matches, so a late response for
            // an older link cannot overwrite a newer one.
            mutable.update { current -> if (current.sharedEvent?.id == link.id) current.copy(sharedEvent = current.sharedEvent?.copy(resolving = false, memberEvent = collaboratedEvent)) else current }
            return
        }
        val document = io { client.publicGet("/public/events/${link.id}") }
        val loadedEvent = document.getJSONObject("event").event("viewer")
        val loadedModules = listOf("venues", "details", "menus").associateWith { document.optJSONArray(it).modules(it) }
        // If the photo wall is enabled but not requested, the gallery error is recorded; if it is
        // requested, media loads after the state update.
        val photoWallError = if (loadedEvent.moduleEnabled("photo-wall") && !loadWall) application.getString(R.string.ex_gallery_failed) else null
        mutable.update { current -> if (current.sharedEvent?.id == link.id) current.copy(sharedEvent = current.sharedEvent?.copy(resolving = false, publicEvent = loadedEvent, sections = loadedModules, mediaError = photoWallError)) else current }
        if (loadedEvent.moduleEnabled("photo-wall") && loadWall) loadSharedMedia(link.filter)
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not reported as an error.
        throw error
    } catch (error: Exception) {
        // A 404 leaves no error message instead of a readable failure.
        val failureMessage = if (error is ApiException && error.status == 404) null else readError(error)
        mutable.update { current -> if (current.sharedEvent?.id == link.id) current.copy(sharedEvent = current.sharedEvent?.copy(resolving = false, error = failureMessage)) else current }
    }
}
