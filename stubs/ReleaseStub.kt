// Stand-in for the dev release file (release.json) that DevUpdateWorker reads from UPDATE_METADATA_URL.
// Served from the file named by -Dtorverel.release.file or TORVEREL_RELEASE_FILE (read on every request),
// else from `json` set in-process; 404 when there is neither.
package app.torverel.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

class ReleaseStub(
    val file: File? = (System.getProperty("torverel.release.file") ?: System.getenv("TORVEREL_RELEASE_FILE"))?.let(::File),
) {
    @Volatile var json: String? = null

    fun handle(exchange: HttpExchange, path: String) {
        val text = if (path == "/release.json" && exchange.requestMethod == "GET") file?.takeIf(File::isFile)?.readText() ?: json else null
        sendStub(exchange, if (text == null) 404 else 200, text)
    }
}
