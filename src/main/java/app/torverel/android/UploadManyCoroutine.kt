/*
 * Stages the picked files one by one with stageUpload, counting successes and collecting failure
 * messages. It then publishes a plural count notice and any joined errors in a single state
 * update.
 */
package app.torverel.android

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun TorverelViewModel.uploadManyCoroutine(uris: List<Uri>) {
        require(uris.size in 1..20) { getApplication<Application>().getString(R.string.event_selecciona_entre_1_y_20_archivos) }
        var queued = 0
        val errors = mutableListOf<String>()
        for (uri in uris) {
            try {
                stageUpload(uri)
                queued++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add(e.message ?: getApplication<Application>().getString(R.string.event_archivo_no_disponible))
            }
        }
        mutable.update { it.copy(notice = getApplication<Application>().resources.getQuantityString(R.plurals.upload_files_queued, queued, queued), error = errors.takeIf { it.isNotEmpty() }?.joinToString("\n")) }
    }
