// Stand-in for the dev release file (release.json) that DevUpdateWorker reads from UPDATE_METADATA_URL,
// and for the APK it names (torverel-dev.apk or versions/<sha256>/torverel-dev.apk beside it).
// release.json is served from the file named by -Dtorverel.release.file or TORVEREL_RELEASE_FILE, the APK
// from -Dtorverel.apk.file or TORVEREL_APK_FILE (both read on every request), else from `json` and `apk`
// set in-process; 404 when there is neither. `Range: bytes=N-` is answered with 206 and Content-Range.
package app.torverel.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

class ReleaseStub(
    val file: File? = (System.getProperty("torverel.release.file") ?: System.getenv("TORVEREL_RELEASE_FILE"))?.let(::File),
    val apkFile: File? = (System.getProperty("torverel.apk.file") ?: System.getenv("TORVEREL_APK_FILE"))?.let(::File),
) {
    @Volatile var json: String? = null
    @Volatile var apk: ByteArray? = null

    fun handle(exchange: HttpExchange, path: String) {
        if (exchange.requestMethod == "GET" && path.matches(Regex("/(versions/[a-f0-9]{64}/)?torverel-dev\\.apk"))) return sendApk(exchange)
        val text = if (path == "/release.json" && exchange.requestMethod == "GET") file?.takeIf(File::isFile)?.readText() ?: json else null
        sendStub(exchange, if (text == null) 404 else 200, text)
    }

    private fun sendApk(exchange: HttpExchange) {
        val bytes = apkFile?.takeIf(File::isFile)?.readBytes() ?: apk ?: return sendStub(exchange, 404, null)
        val from = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it) }?.groupValues?.get(1)?.toLong()
        if (from != null && from >= bytes.size) {
            exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return sendStub(exchange, 416, null)
        }
        val start = (from ?: 0L).toInt()
        exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        if (from != null) exchange.responseHeaders.set("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
        exchange.sendResponseHeaders(if (from != null) 206 else 200, (bytes.size - start).toLong())
        exchange.responseBody.use { it.write(bytes, start, bytes.size - start) }
    }
}
