/*
 * Keeps one pending update: its metadata in updates/ready.json and its APK in updates/ready, named
 * by the release hash. persist writes the metadata atomically, and saved reads it back. validate
 * checks a downloaded file first by length and a streamed SHA-256. It then checks the package
 * manager's view of the archive against this package and the installed app's signers.
 */
package app.torverel.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.AtomicFile
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

// Stores downloaded update APKs and their release metadata, and verifies them before use.
object DevUpdates {
    fun directory(context: Context) = File(context.filesDir, "updates").also { it.mkdirs() }
    fun apk(context: Context, release: DevRelease) =
        File(File(directory(context), "ready").also { it.mkdirs() }, "${release.hash}.apk")

    /**
     * Returns null when the file is absent, unreadable or not valid release JSON, because
     * runCatching swallows every exception.
     */
    fun saved(context: Context) =
        runCatching {
            AtomicFile(File(directory(context), "ready.json")).openRead().bufferedReader().use {
                DevRelease.parse(JSONObject(it.readText()))
            }
        }.getOrNull()

    @Throws(IOException::class, JSONException::class)
    fun persist(context: Context, release: DevRelease) {
        val file = AtomicFile(File(directory(context), "ready.json"))
        val output = file.startWrite()
        try {
            output.write(release.json().toString().toByteArray())
            file.finishWrite(output)
        } catch (exception: Exception) {
            // Discards the partial write so the previous ready.json stays as it was, then rethrows
            // to the caller.
            file.failWrite(output)
            throw exception
        }
    }

    /**
     * Gives the lowercase SHA-256 hex of each signer certificate. With no signing data it gives an
     * empty set, which can never equal the one-element signer set in validate.
     */
    private fun certificates(info: PackageInfo) =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
        else info.signatures).orEmpty()
            .map { digest(it.toByteArray()) }.toSet()

    // The APK must match the release's size and hash, carry this package name and the release's
    // version code, and be signed by the installed app's signer, which must be the release's signer.
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
    fun validate(context: Context, release: DevRelease, file: File) {
        // When a condition fails, the lambda runs and throws InvalidUpdate before require can
        // build its IllegalArgumentException.
        require(release.code > 20 && file.length() == release.bytes &&
            digest(file) == release.hash) { throw InvalidUpdate() }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val candidate = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: throw InvalidUpdate()
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.longVersionCode
        else @Suppress("DEPRECATION") candidate.versionCode.toLong()
        val certificate = certificates(candidate)
        // setOf(release.signer) has one element, so an APK with several signers or none fails
        // here.
        require(candidate.packageName == context.packageName && version == release.code &&
            certificate == certificates(installed) && certificate == setOf(release.signer)) { throw InvalidUpdate() }
    }

    private fun digest(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    private fun digest(file: File) = MessageDigest.getInstance("SHA-256").run {
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                update(buffer, 0, size)
            }
        }
        digest().hex()
    }

    /**
     * Writes two lowercase digits per byte, so a byte of -1 becomes ff and a SHA-256 digest
     * becomes 64 characters.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
