// Stand-in for the app's servers: one loopback HTTP server that routes /api/ to ApiStub (Torverel API),
// /cognito/ and /hosted/ to CognitoStub (Cognito user pool, hosted sign-in) and /updates/ to ReleaseStub.
package app.torverel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class StubServer(val port: Int = 8790) {
    val cognito = CognitoStub()
    val api = ApiStub(cognito::userForAccessToken)
    val release = ReleaseStub()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    fun start() = apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).also {
            it.createContext("/", ::dispatch)
            it.executor = executor
            it.start()
        }
        println("[stubs] listening on http://127.0.0.1:$port")
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            when {
                path.startsWith("/cognito/") -> cognito.handle(exchange)
                path.startsWith("/hosted/") -> cognito.hosted(exchange, path.removePrefix("/hosted"))
                path.startsWith("/updates/") -> release.handle(exchange, path.removePrefix("/updates"))
                path.startsWith("/api/") -> api.handle(methodOverride(exchange), path.removePrefix("/api"))
                else -> sendStub(exchange, 404, stubError("not_found", "No stand-in for $path"))
            }
        } catch (failure: Exception) {
            failure.printStackTrace()
            runCatching { sendStub(exchange, 500, stubError("internal", failure.toString())) }
        } finally {
            exchange.close()
        }
    }

    // The JDK's HttpURLConnection (tests on the JVM) cannot send PATCH, so TorverelClient sends it as POST
    // with X-HTTP-Method-Override; ApiStub sees the original method.
    private fun methodOverride(exchange: HttpExchange): HttpExchange {
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")?.uppercase()
        if (method == null || exchange.requestMethod != "POST") return exchange
        return object : HttpExchange() {
            override fun getRequestMethod() = method
            override fun getRequestHeaders() = exchange.requestHeaders
            override fun getResponseHeaders() = exchange.responseHeaders
            override fun getRequestURI() = exchange.requestURI
            override fun getHttpContext() = exchange.httpContext
            override fun close() = exchange.close()
            override fun getRequestBody() = exchange.requestBody
            override fun getResponseBody() = exchange.responseBody
            override fun sendResponseHeaders(code: Int, length: Long) = exchange.sendResponseHeaders(code, length)
            override fun getRemoteAddress() = exchange.remoteAddress
            override fun getResponseCode() = exchange.responseCode
            override fun getLocalAddress() = exchange.localAddress
            override fun getProtocol() = exchange.protocol
            override fun getAttribute(name: String) = exchange.getAttribute(name)
            override fun setAttribute(name: String, value: Any?) = exchange.setAttribute(name, value)
            override fun setStreams(input: java.io.InputStream?, output: java.io.OutputStream?) = exchange.setStreams(input, output)
            override fun getPrincipal() = exchange.principal
        }
    }
}

internal fun stubError(code: String, message: String) =
    JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

internal fun sendStub(exchange: HttpExchange, status: Int, text: String?, type: String = "application/json; charset=utf-8") {
    val bytes = text?.toByteArray() ?: ByteArray(0)
    if (text != null) exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
}

fun main(args: Array<String>) {
    StubServer(args.firstOrNull()?.toInt() ?: 8790).start()
    Thread.currentThread().join()
}
