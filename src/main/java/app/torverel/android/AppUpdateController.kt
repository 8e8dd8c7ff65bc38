/*
 * Runs one unique WorkManager job that checks for and downloads a dev build, and turns its
 * progress into UpdateStatus values in a StateFlow for the UI. The observer in init maps each work
 * state to a status. onResume and onPause decide whether a saved download may be validated and
 * handed to the system installer. action() either cancels running work or, when idle, installs a
 * saved newer release or forces a new check. ready() validates the saved APK off the main thread,
 * records prompts in shared preferences, and sends the user to the unknown-sources settings screen
 * when install permission is missing.
 */
package app.torverel.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AppUpdateController(private val activity: ComponentActivity) {
    /**
     * Starts as a plain UpdateStatus built from the activity; every branch below replaces the
     * whole value rather than changing it.
     */
    val state = MutableStateFlow(UpdateStatus(activity))
    private val preferences = activity.getSharedPreferences("dev-updates", Context.MODE_PRIVATE)
    private val work = WorkManager.getInstance(activity)
    /**
     * True only between onResume and onPause; ready() returns early when false and stops again
     * before prompting.
     */
    private var foreground = false
    /**
     * Keeps ready() coroutines from overlapping; the finally block clears it whether validation or
     * prompting succeeds or fails.
     */
    private var checkingReady = false
    /**
     * Elapsed-realtime milliseconds of the last enqueue; zero means no check has run yet, so the
     * first automatic check is never throttled.
     */
    private var lastCheck = 0L

    init {
        // Observed with the activity as lifecycle owner, so updates stop once it is destroyed;
        // only the first WorkInfo under the unique name is used.
        work.getWorkInfosForUniqueWorkLiveData(UPDATE_WORK).observe(activity) { items ->
            val info = items.firstOrNull() ?: return@observe
            when (info.state) {
                WorkInfo.State.RUNNING -> {
                    // A missing progress key reads as -1, which shows the searching message with
                    // no progress; a value such as 42 shows the download message for the reported
                    // version with 42 as progress.
                    val progress = info.progress.getInt("progress", -1)
                    val message = if (progress >= 0) activity.getString(
                        R.string.update_descargando_torverel_1_s,
                        info.progress.getString("version").orEmpty(),
                    ) else activity.getString(R.string.update_buscando_actualizacion_dev)
                    state.value = UpdateStatus(activity, message, progress.takeIf { it >= 0 }, activity.getString(R.string.update_cancelar_descarga), true)
                }
                WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> state.value = UpdateStatus(
                    activity,
                    activity.getString(R.string.update_actualizacion_dev_esperando_conexion_o_reintento),
                    action = activity.getString(R.string.update_cancelar_descarga),
                    busy = true,
                )
                WorkInfo.State.SUCCEEDED -> {
                    // A successful run that set ready hands off to ready(false), which still
                    // requires the foreground flag; otherwise the status reports the app as up to
                    // date.
                    if (info.outputData.getBoolean("ready", false)) ready(false)
                    else state.value = UpdateStatus(activity, activity.getString(R.string.update_torverel_1_s_al_dia, "0.1.19"))
                }
                WorkInfo.State.FAILED -> {
                    // The worker's invalid flag selects the verification message over the generic
                    // download failure; both offer retry, which action() turns into a forced
                    // check.
                    val message = if (info.outputData.getBoolean("invalid", false)) {
                        R.string.update_no_se_pudo_verificar_la_actualizacion_puedes_seguir
                    } else {
                        R.string.update_no_se_pudo_descargar_la_actualizacion_puedes_seguir
                    }
                    state.value = UpdateStatus(activity, activity.getString(message), action = activity.getString(R.string.retry))
                }
                WorkInfo.State.CANCELLED -> state.value = UpdateStatus(
                    activity,
                    activity.getString(R.string.update_descarga_cancelada_puedes_seguir_usando_torverel),
                    action = activity.getString(R.string.retry),
                )
            }
        }
    }

    fun onResume() {
        foreground = true
        ready(false)
        check(false)
    }

    fun onPause() { foreground = false }

    fun onDestroy() = Unit

    fun action() {
        // While busy, the same button cancels the unique work, and the observer then reports
        // CANCELLED.
        if (state.value.busy) work.cancelUniqueWork(UPDATE_WORK)
        else {
            val saved = DevUpdates.saved(activity)
            // A saved release with code above 20 goes straight to ready(true), which skips the
            // already-prompted test; anything else forces a check past the throttle.
            if (saved != null && saved.code > 20L) ready(true) else check(true)
        }
    }

    private fun check(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Automatic checks are throttled to one every 30 seconds.
        if (!force && lastCheck != 0L && now - lastCheck < 30_000) return
        // Recorded before enqueueing, so a KEEP no-op still counts toward the 30 second window.
        lastCheck = now
        val request = OneTimeWorkRequest.Builder(DevUpdateWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an enqueued or running job in place, so repeated checks never start a second
        // download.
        work.enqueueUniqueWork(UPDATE_WORK, ExistingWorkPolicy.KEEP, request)
    }

    private fun ready(manual: Boolean) {
        if (!foreground || checkingReady) return
        val saved = DevUpdates.saved(activity) ?: return
        // A saved release that is not newer than the installed build is stale.
        if (saved.code <= 20L) {
            // Only the APK file is removed here; ready.json is left as it is.
            DevUpdates.apk(activity, saved).delete()
            return
        }
        checkingReady = true
        activity.lifecycleScope.launch {
            try {
                // Validation runs on the IO dispatcher, and runCatching turns any exception into a
                // failed Result instead of letting it escape.
                val validation = withContext(Dispatchers.IO) {
                    runCatching { DevUpdates.validate(activity, saved, DevUpdates.apk(activity, saved)) }
                }
                if (validation.isFailure) {
                    // On failure, both the APK and ready.json are removed before the retry status
                    // is shown.
                    DevUpdates.apk(activity, saved).delete()
                    File(DevUpdates.directory(activity), "ready.json").delete()
                    state.value = UpdateStatus(activity, activity.getString(R.string.update_la_actualizacion_guardada_no_es_valida_vuelve_a), action = activity.getString(R.string.retry))
                    return@launch
                }
                state.value = UpdateStatus(activity, activity.getString(R.string.update_torverel_1_s_lista_android_pedira_confirmar_la, saved.name), action = activity.getString(R.string.update_instalar_actualizacion))
                // Foreground is checked again because the activity may have paused while
                // validation ran.
                if (!foreground) return@launch
                val pendingPermission = preferences.getBoolean("permissionPending", false)
                // The pending flag is cleared as soon as it is read, so one return from settings
                // causes at most one automatic prompt.
                if (pendingPermission) preferences.edit().putBoolean("permissionPending", false).apply()
                val alreadyPrompted = preferences.getLong("promptedVersion", 0L) >= saved.code
                // Prompt on manual request, for a version not yet prompted, or once the install permission was granted.
                if (manual || !alreadyPrompted || pendingPermission && activity.packageManager.canRequestPackageInstalls()) {
                    // commit() writes synchronously before leaving for settings or the installer;
                    // for example, after storing code 25, later automatic calls for code 25 no
                    // longer prompt.
                    preferences.edit().putLong("promptedVersion", saved.code).commit()
                    if (!activity.packageManager.canRequestPackageInstalls()) {
                        // Tells a later resume to prompt again once the user grants install
                        // permission in the settings screen opened below.
                        preferences.edit().putBoolean("permissionPending", true).commit()
                        state.value = UpdateStatus(activity, activity.getString(R.string.update_permite_a_torverel_instalar_su_actualizacion_dev_y), action = activity.getString(R.string.update_instalar_actualizacion))
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                        return@launch
                    }
                    // The authority must match a FileProvider registered as the package name plus
                    // .updates; the read grant lets the installer open the content URI.
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", DevUpdates.apk(activity, saved))
                    activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of showing the
                // installer error.
                throw error
            } catch (error: Exception) {
                // Any other failure clears the pending flag; the version is already marked as
                // prompted, so only a manual action retries.
                preferences.edit().putBoolean("permissionPending", false).apply()
                state.value = UpdateStatus(activity, activity.getString(R.string.update_no_se_pudo_abrir_el_instalador_de_android), action = activity.getString(R.string.update_instalar_actualizacion))
            } finally {
                checkingReady = false
            }
        }
    }
}
