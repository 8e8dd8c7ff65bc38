/*
 * Runs one file upload as a foreground WorkManager job, keyed by a UUID that names an on-disk
 * journal under the app's uploads directory. doWork first checks the key, the journal, the
 * restored session and the account owner. It then streams the file while a watcher coroutine polls
 * every 250 ms and disconnects the shared connection once the worker stops or the session changes.
 * Failures are sorted into cancellation, interruption, permanent and retryable cases. Progress
 * goes both to WorkManager data and to an ongoing notification with a cancel action.
 */
package app.torverel.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val key = inputData.getString("uploadKey") ?: return@withContext Result.failure()
        // A key that does not parse as a UUID fails the work without retry, before any file or
        // network access.
        if (runCatching { UUID.fromString(key) }.isFailure) return@withContext Result.failure()
        val root = File(applicationContext.filesDir, "uploads").canonicalFile
        // Any exception from the journal constructor is turned into a plain failure.
        val journal = runCatching { UploadJournal(root, key) }.getOrNull() ?: return@withContext Result.failure()
        if (!journal.file.isFile) return@withContext Result.failure()
        val client = TorverelClient(applicationContext)
        try {
            // This check comes before setForeground, so a stopped or stale-session job never posts
            // the notification.
            if (!active(client, journal)) throw UploadInterrupted()
            setForeground(foreground(0))
            // Activity is checked again after restoring, because the restore can change the
            // client's session id.
            if (!client.restoreSession() || !active(client, journal)) throw UploadInterrupted()
            val accountId = client.get("/me").getJSONObject("user").getString("id")
            // An account mismatch ends as an interruption, so the journal is deleted unless the
            // worker was stopped.
            if (accountId != journal.ownerId) throw UploadInterrupted()
            // Starting at -1 makes the first progress value, including 0, refresh the
            // notification.
            var reported = -1
            // Filled by uploadFile's open callback and read by the watcher, so it can disconnect
            // whichever connection is live.
            val connection = AtomicReference<HttpURLConnection?>(null)
            val uploaded = coroutineScope {
                val transferFinished = AtomicBoolean(false)
                // Disconnects the running transfer as soon as the upload is no longer active.
                val cancellationWatcher = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
                    // Under NonCancellable the loop keeps running through scope cancellation and
                    // ends only when transferFinished is set.
                    withContext(NonCancellable) {
                        while (!transferFinished.get()) {
                            if (!active(client, journal)) runCatching { connection.get()?.disconnect() }
                            delay(250)
                        }
                    }
                }
                try {
                    client.uploadFile(journal.eventId, journal.file, journal.name, journal.mime, key, journal, { active(client, journal) }, { opened -> connection.set(opened) }) { progress ->
                        setProgressAsync(workDataOf("progress" to progress))
                        // The notification is refreshed only every 5 percent.
                        if (progress / 5 != reported) {
                            // For example, progress 37 gives bucket 7, so the next refresh happens
                            // at 40.
                            reported = progress / 5
                            setForegroundAsync(foreground(progress))
                        }
                    }
                } finally {
                    // The flag must be set before join, or join would wait on a loop that never
                    // exits.
                    transferFinished.set(true)
                    withContext(NonCancellable) { cancellationWatcher.join() }
                }
            }
            setProgress(workDataOf("progress" to 100))
            // Prefers a top-level mediaId, then media.id, else an empty string.
            val mediaId = uploaded.optString("mediaId", uploaded.optJSONObject("media")?.optString("id") ?: "")
            val result = workDataOf("mediaId" to mediaId, "fileName" to journal.name)
            journal.delete()
            Result.success(result)
        } catch (error: CancellationException) {
            // Rethrown so the generic Exception handler below cannot swallow coroutine
            // cancellation.
            throw error
        } catch (interrupted: UploadInterrupted) {
            // A stop with an unchanged session surfaces as cancellation and keeps the journal for
            // the finally check; any other interruption drops it.
            if (isStopped && client.sessionId == journal.sessionId) throw CancellationException("Upload worker stopped").apply { initCause(interrupted) }
            journal.delete(); Result.failure()
        } catch (error: Exception) {
            if (isStopped) throw CancellationException("Upload worker stopped").apply { initCause(error) }
            if (client.sessionId != journal.sessionId) { journal.delete(); return@withContext Result.failure() }
            // These statuses are treated as final; other API errors and IO errors may be retried.
            val permanent = error is ApiException && error.status in listOf(400, 403, 404, 410, 413, 415, 422)
            val message = when {
                error is ApiException && error.code == "reservation_terminal" -> applicationContext.getString(R.string.upload_la_reserva_caduco_selecciona_el_archivo_de_nuevo)
                error is ApiException -> applicationContext.getString(R.string.upload_no_se_pudo_subir_1_s, error.message.toString())
                error is IOException -> applicationContext.getString(R.string.upload_no_se_pudo_transferir_el_archivo_revisa_la)
                else -> error.message ?: applicationContext.getString(R.string.upload_error_al_preparar_la_subida)
            }
            // The message is stored in the journal and published as progress before the outcome is
            // chosen.
            journal.saveError(message); setProgress(workDataOf("error" to message))
            if (permanent) { journal.delete(); Result.failure(workDataOf("error" to message, "fileName" to journal.name)) }
            else if (!isStopped && active(client, journal)) {
                // Attempts 0 to 4 retry; at runAttemptCount 5 the work fails with the message.
                if (runAttemptCount < 5) Result.retry() else Result.failure(workDataOf("error" to message, "fileName" to journal.name))
            } else Result.failure()
        } finally {
            // Runs on every exit, including rethrown cancellations.
            if (discardStoppedUpload(client, journal, this)) journal.delete()
        }
    }

    /** True while the worker runs and the journal still belongs to the client's current session. */
    private fun active(client: TorverelClient, journal: UploadJournal) = !isStopped && client.sessionId == journal.sessionId

    /**
     * Returns true when the session changed, and false while the worker is running. When stopped,
     * it returns true only if WorkManager reports CANCELLED within 2 seconds. Timeouts and errors
     * give false, so a stop without a confirmed cancellation keeps the journal.
     */
    private fun discardStoppedUpload(client: TorverelClient, journal: UploadJournal, scope: CoroutineScope): Boolean {
        if (client.sessionId != journal.sessionId) return true
        if (!isStopped) return false
        // Give WorkManager a short chance to expose the cancelled state, but never wait forever
        // from this cleanup path.
        return runCatching {
            // Blocking get, acceptable here because doWork runs on Dispatchers.IO.
            WorkManager.getInstance(applicationContext)
                .getWorkInfoById(id)
                .get(2, TimeUnit.SECONDS)
                ?.state == WorkInfo.State.CANCELLED
        }.getOrDefault(false)
    }

    /**
     * Progress 0 shows an indeterminate bar; the channel is recreated on each call, which Android
     * treats as a no-op once it exists.
     */
    private fun foreground(progress: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("torverel_uploads", applicationContext.getString(R.string.upload_channel), NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(applicationContext, "torverel_uploads")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(applicationContext.getString(R.string.upload_notification))
            .setContentText(applicationContext.getString(R.string.upload_progress_percent, progress.toString()))
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, applicationContext.getString(R.string.cancel), WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)).build())
            .build()
        // Masking the sign bit keeps the notification id non-negative; from Android Q the
        // data-sync foreground service type is declared.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundInfo(id.hashCode() and 0x7fffffff, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(id.hashCode() and 0x7fffffff, notification)
    }
}
