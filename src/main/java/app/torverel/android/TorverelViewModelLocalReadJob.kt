/*
 * Runs one section read for the selected event and records its failure against that section,
 * unless the read is stale. A read is stale once the authentication epoch, the event request or
 * the selected event has changed since it started. Cancellation is rethrown untouched. On exit,
 * the section's job entry, read entry and loading flags are cleared only by the job still
 * registered for that section.
 */
package app.torverel.android

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal suspend fun TorverelViewModel.localReadJob(
    run: suspend () -> Unit,
    epoch: Long,
    selection: Long,
    eventId: String,
    section: String
) {
    try {
        run()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A newer sign-in or event request makes this error stale, so it is dropped.
        if (epoch != authenticationEpoch || selection != eventRequest) return
        if (mutable.value.selected?.id != eventId) return
        mutable.update { state ->
            val sectionError = readError(error)
            state.copy(
                signedIn = client.signedIn,
                sectionErrors = state.sectionErrors + (section to sectionError),
                infoError = if (section == "info") sectionError else state.infoError,
                mediaError = if (section == "media") sectionError else state.mediaError
            )
        }
    } finally {
        // A read that was replaced in sectionJobs must not clear the newer read's entries or
        // loading flag.
        if (
            sectionJobs[section] == coroutineContext[Job] &&
            epoch == authenticationEpoch &&
            selection == eventRequest
        ) {
            sectionJobs.remove(section); sectionReads.remove(section)
            mutable.update { state ->
                state.copy(
                    sectionLoading = state.sectionLoading - section,
                    infoLoading = if (section == "info") false else state.infoLoading,
                    mediaLoading = if (section == "media") false else state.mediaLoading
                )
            }
        }
    }
}
