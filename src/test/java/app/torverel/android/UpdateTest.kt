/*
 * Tests the in-app update flow against the release stub. devReleaseJson builds the release
 * metadata the stub serves. androidKnowsTheSigner makes the shadow package manager report one
 * signer for both the installed app and the downloaded archive. runCheck releases the single
 * pending unique update work once the app shows it is waiting. The one test cancels the first
 * check, finds the app current, refuses a tampered download, and finally offers a verified
 * download for install through an ACTION_VIEW intent.
 */
package app.torverel.android

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** The APK address beside the release file that the update setting names. */
internal val devApkUrl: String = URI(BuildConfig.UPDATE_METADATA_URL).resolve("torverel-dev.apk").toString()

/**
 * The version name is "0.1." followed by the code minus one. Code 20 gives "0.1.19" and code 21
 * gives "0.1.20", the texts the test waits for. By default the hash and signer are 64 hex
 * characters, the size is 1000 bytes and the APK URL is devApkUrl.
 */
internal fun devReleaseJson(code: Long, url: String = devApkUrl, hash: String = "a".repeat(64), signer: String = "b".repeat(64), size: Int = 1000) =
    """{"versionCode":$code,"versionName":"0.1.${code - 1}","sha256":"$hash","signerSha256":"$signer","sizeBytes":$size,"downloadUrl":"$url","applicationId":"app.torverel.dev"}"""

class UpdateTest : AppTest() {
    /**
     * Uses onAllNodes and checks for a non-empty result, so it returns false instead of failing
     * when no node, or more than one, carries the text.
     */
    private fun shows(id: Int, vararg args: Any) = compose.onAllNodesWithText(text(id, *args)).fetchSemanticsNodes().isNotEmpty()
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()
    private fun runCheck() {
        until { shows(R.string.update_actualizacion_dev_esperando_conexion_o_reintento) }
        // single throws unless exactly one unfinished unique update work exists. The wait on the
        // "waiting" text comes first so that this work has been enqueued.
        val check = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork(UPDATE_WORK).get().single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(compose.activity)!!.setAllConstraintsMet(check.id)
    }

    /** What Android answers for an archive of this package at version 21 and for the installed app: one signer. */
    private fun androidKnowsTheSigner(signature: ByteArray, hash: String) {
        // The SigningInfo is created and given its one signature through Robolectric's shadow.
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signature)))
        }
        val packages = shadowOf(compose.activity.packageManager)
        // The installed package reports the same signer as the archive, so the two compare equal.
        packages.getInternalMutablePackageInfo(compose.activity.packageName).signingInfo = signing
        val archive = PackageInfo().apply { packageName = compose.activity.packageName; longVersionCode = 21; signingInfo = signing }
        val updates = File(compose.activity.filesDir, "updates")
        // Registered both for the in-progress file <hash>.part and for ready/<hash>.apk under
        // files/updates. Whichever path the app inspects then reports version 21 with this signer.
        packages.setPackageArchiveInfo(File(updates, "$hash.part").path, archive)
        packages.setPackageArchiveInfo(File(updates, "ready/$hash.apk").path, archive)
        // Allows this app to request package installs, so the install step can start an activity.
        packages.setCanRequestPackageInstalls(true)
    }

    @Test
    fun updateButtonCancelsFindsTheAppCurrentRefusesATamperedApkAndInstallsAVerifiedOne() {
        // 4096 fixed bytes serve as the APK. Its hash is computed with the stub's sha256, which
        // gives lowercase hex.
        val apk = ByteArray(4096) { (it * 31).toByte() }
        val signature = "torverel-dev-signer".toByteArray()
        val hash = api.sha256(apk)
        androidKnowsTheSigner(signature, hash)
        try {
            until { shows(R.string.update_actualizacion_dev_esperando_conexion_o_reintento) }
            click(R.string.update_cancelar_descarga)
            until { shows(R.string.update_descarga_cancelada_puedes_seguir_usando_torverel) }
            // With release 20 published, the app reports itself current, and the expected text
            // carries "0.1.19".
            stubs.release.json = devReleaseJson(20)
            click(R.string.retry)
            runCheck()
            until { shows(R.string.update_torverel_1_s_al_dia, "0.1.19") }

            stubs.release.json = devReleaseJson(21, hash = hash, signer = api.sha256(signature), size = apk.size)
            // A copy of the APK with one byte at index 100 changed keeps the size of 4096 but
            // gives a different SHA-256. Verification must then fail.
            stubs.release.apk = apk.copyOf().also { it[100] = (it[100] + 1).toByte() }
            click(R.string.update_check)
            runCheck()
            until { shows(R.string.update_no_se_pudo_verificar_la_actualizacion_puedes_seguir) }

            // Restores the genuine bytes, so the retry downloads an archive whose hash and signer
            // match the metadata.
            stubs.release.apk = apk
            click(R.string.retry)
            runCheck()
            until { shows(R.string.update_torverel_1_s_lista_android_pedira_confirmar_la, "0.1.20") }
            val activity = shadowOf(compose.activity)
            // Clears earlier started activities, so the next one peeked is the install intent.
            activity.clearNextStartedActivities()
            click(R.string.update_instalar_actualizacion)
            until { activity.peekNextStartedActivity() != null }
            val install = activity.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The install URI uses the updates FileProvider authority and names the file by its
            // hash.
            assertEquals("content://app.torverel.dev.updates/updates/$hash.apk", install.data.toString())
        } finally {
            // Clears the release stub in every case, so later tests see no published release.
            stubs.release.json = null
            stubs.release.apk = null
        }
    }
}
