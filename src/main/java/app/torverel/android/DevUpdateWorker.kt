/*
 * Runs the background update of the dev build. It fetches and checks the release metadata,
 * downloads the APK into a partial file named by hash, validates it, renames it into place and
 * persists the release. doWork drives this flow on the IO dispatcher. metadata and download share
 * one connection setup, and foreground builds the progress notification. A failed download or
 * validation gets one more pass within the same run, and other errors leave the retry decision to
 * WorkManager.
 */
package app.torverel.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal const val MAX_APK = 157_286_400L

private const val METADATA_URL =
    BuildConfig.UPDATE_METADATA_URL

const val UPDATE_WORK = "torverel-dev-update"

class DevUpdateWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // There are two passes. On the first (it == 0), an InvalidUpdate or IOException from
            // downloading or validating is swallowed and the metadata is fetched again; on the
            // second, these errors propagate. Errors from metadata itself sit outside the inner
            // try and propagate at once.
            repeat(2) {
                val release = metadata()
                // A release with versionCode 20 or lower ends the work as current, with no
                // download.
                if (release.code <= 20L) {
                    return@withContext success("current" to true)
                }
                setProgress(workDataOf("version" to release.name, "progress" to 0))
                val apk = DevUpdates.apk(applicationContext, release)
                try {
                    // An APK that is already present skips the download but is still validated
                    // below.
                    if (!apk.exists()) {
                        setForeground(foreground(0))
                        // The partial file is named by hash, so resuming only ever continues bytes
                        // of the same release.
                        val part = File(DevUpdates.directory(applicationContext), "${release.hash}.part")
                        // Drop partial downloads left over from other releases.
                        DevUpdates.directory(applicationContext).listFiles()
                            ?.filter { it.name.endsWith(".part") && it != part }
                            ?.forEach { it.delete() }
                        download(release, part)
                        DevUpdates.validate(applicationContext, release, part)
                        if (!part.renameTo(apk)) throw IOException()
                    }
                    DevUpdates.validate(applicationContext, release, apk)
                    DevUpdates.persist(applicationContext, release)
                    // On success, every other file in the APK's folder is removed, including stale
                    // partial files.
                    apk.parentFile?.listFiles()?.forEach { if (it != apk) it.delete() }
                    return@withContext success("ready" to true)
                } catch (rejected: InvalidUpdate) {
                    apk.delete()
                    File(DevUpdates.directory(applicationContext), "${release.hash}.part").delete()
                    if (it == 1) throw rejected
                } catch (failure: IOException) {
                    if (it == 1) throw failure
                }
            }
            Result.failure()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (rejected: InvalidUpdate) {
            Result.failure(workDataOf("invalid" to true))
        } catch (error: Exception) {
            // The work fails if it was stopped or once runAttemptCount reaches 3. Any other error
            // asks for another run.
            if (isStopped || runAttemptCount >= 3) Result.failure() else Result.retry()
        }
    }

    private fun connection(url: String): HttpURLConnection {
        val networkUrl = URI(url).toURL()
        return (networkUrl.openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx reply fails the status checks in metadata and download.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 20_000
            // Identity encoding keeps Content-Length and the counted bytes in terms of the raw
            // file, which the size checks rely on.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    private fun metadata(): DevRelease {
        val connection = connection(METADATA_URL)
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            // A declared length above 32,768 bytes fails here. A missing length reads as -1 and
            // passes this check.
            if (connection.responseCode != 200 || connection.contentLengthLong > 32_768) throw IOException()
            val text = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                while (true) {
                    val size = input.read(buffer)
                    if (size < 0) break
                    // The cap is enforced while reading, which also covers replies without a
                    // declared length.
                    if (output.size() + size > 32_768) throw InvalidUpdate()
                    output.write(buffer, 0, size)
                }
                output.toString("UTF-8")
            }
            try {
                DevRelease.parse(JSONObject(text))
            } catch (rejected: Exception) {
                throw InvalidUpdate()
            }
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun download(release: DevRelease, part: File) {
        if (part.length() > release.bytes) part.delete()
        // Only versioned URLs are resumed from an existing partial file.
        val resumable = release.url.contains("/versions/")
        // Example: a 1000-byte release with 400 bytes on disk sends bytes=400- and needs
        // Content-Range bytes 400-999/1000 in reply. For non-versioned URLs the offset is 0 and
        // any partial file is overwritten.
        val offset = if (resumable) part.length() else 0L
        if (offset == release.bytes) return
        val connection = connection(release.url)
        if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
        try {
            val start = when (connection.responseCode) {
                // A 200 reply restarts from zero even after a Range request, because the file is
                // then opened without append.
                200 -> 0L
                206 -> offset.takeIf {
                    it > 0 && connection.getHeaderField("Content-Range") ==
                        "bytes $it-${release.bytes - 1}/${release.bytes}"
                } ?: throw IOException()
                else -> throw IOException()
            }
            // A declared length must equal the bytes still expected; -1 means no length was
            // declared.
            if (connection.contentLengthLong != -1L && connection.contentLengthLong != release.bytes - start) {
                throw InvalidUpdate()
            }
            var received = start
            var reported = -1
            connection.inputStream.use { input ->
                FileOutputStream(part, start > 0L).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each read, so a stopped worker aborts with an I/O failure
                        // and keeps the partial file for a later resume.
                        if (isStopped) throw IOException()
                        val size = input.read(buffer)
                        if (size < 0) break
                        received += size
                        if (received > release.bytes || received > MAX_APK) throw InvalidUpdate()
                        output.write(buffer, 0, size)
                        val percent = (100 * received / release.bytes).toInt()
                        // Report progress in steps of five percent.
                        if (percent / 5 != reported) {
                            reported = percent / 5
                            setProgress(workDataOf("version" to release.name, "progress" to percent))
                            setForeground(foreground(percent))
                        }
                    }
                    output.fd.sync()
                }
            }
            // A stream that ends early is an I/O failure, and the partial file stays for the next
            // attempt.
            if (received != release.bytes) throw IOException()
        } finally {
            connection.disconnect()
        }
    }

    private fun foreground(progress: Int): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        val channelName = applicationContext.getString(R.string.update_actualizaciones_de_torverel)
        manager.createNotificationChannel(
            NotificationChannel("updates", channelName, NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(applicationContext, "updates")
            .setContentTitle(applicationContext.getString(R.string.update_actualizando_torverel))
            .setContentText(applicationContext.getString(R.string.update_descargando_actualizacion_dev_1_s, progress.toString()))
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setProgress(100, progress, false)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    applicationContext.getString(R.string.cancel),
                    WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
                ).build()
            )
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(4102, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(4102, notification)
        }
    }

    private fun success(vararg values: Pair<String, Any>): Result = Result.success(workDataOf(*values))
}
