/*
 * Holds one release's update metadata, read from and written to JSON under the same keys. parse
 * accepts a release only when every field passes strict format checks and its download URL sits
 * beside the configured metadata file. Any failed check throws InvalidUpdate.
 */
package app.torverel.android

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

data class DevRelease(
    val code: Long,
    val name: String,
    val hash: String,
    val signer: String,
    val bytes: Long,
    val url: String,
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("versionCode", code)
        .put("versionName", name)
        .put("sha256", hash)
        .put("signerSha256", signer)
        .put("sizeBytes", bytes)
        .put("downloadUrl", url)
        .put("applicationId", "app.torverel.dev")

    companion object {
        @Throws(InvalidUpdate::class, URISyntaxException::class, JSONException::class)
        fun parse(json: JSONObject): DevRelease {
            // Checking the raw value's type rejects a versionCode or sizeBytes given as a decimal
            // or a string, which getLong would otherwise coerce.
            val canonicalLong = json.get("versionCode") is Int || json.get("versionCode") is Long
            if (!canonicalLong) throw InvalidUpdate()
            val canonicalSize = json.get("sizeBytes") is Int || json.get("sizeBytes") is Long
            if (!canonicalSize) throw InvalidUpdate()
            val code = json.getLong("versionCode")
            val name = json.getString("versionName")
            val hash = json.getString("sha256")
            val signer = json.getString("signerSha256")
            val bytes = json.getLong("sizeBytes")
            val rawUrl = json.getString("downloadUrl")
            val url = URI(rawUrl)
            // The download comes from the release file's origin and folder (the update setting).
            val origin = URI(BuildConfig.UPDATE_METADATA_URL)
            // For a metadata path of /dev/release.json the folder is /dev/. The APK must then be
            // /dev/torverel-dev.apk or /dev/versions/<sha256>/torverel-dev.apk, on the same
            // scheme, host and port.
            val folder = origin.rawPath.substringBeforeLast('/') + "/"
            val valid = json.getString("applicationId") == "app.torverel.dev" &&
                code > 0 && code <= Int.MAX_VALUE && name.length in 1..64 &&
                hash.matches(Regex("[a-f0-9]{64}")) && signer.matches(Regex("[a-f0-9]{64}")) &&
                bytes in 1..MAX_APK && url.scheme == origin.scheme && url.host == origin.host &&
                url.port == origin.port && url.userInfo == null && url.query == null &&
                url.fragment == null &&
                (url.rawPath == "${folder}torverel-dev.apk" ||
                    url.rawPath == "${folder}versions/$hash/torverel-dev.apk")
            if (!valid) throw InvalidUpdate()
            // The URL is kept as the original string; the worker later opens it and checks it for
            // /versions/.
            return DevRelease(code, name, hash, signer, bytes, rawUrl)
        }
    }
}
