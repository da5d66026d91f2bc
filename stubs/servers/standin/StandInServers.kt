/*
 * Stand-ins, run on this machine, for the app maker's two servers and for the other web hosts the
 * code names: one HTTPS server on 127.0.0.1:443, which every name in stubs/servers/hosts reaches
 * through -Djdk.net.hosts.file, with the certificate that certificate.sh makes.
 *  - The access-code server, POST /api/validate: a licence server, so it always refuses.
 *  - The version server, POST /api/version: announces the APK file and version name it is given,
 *    with the file's SHA-256 and the URL /files/<name> from which it serves that file.
 * - Watch pages, GET /watch?v=<id>: the page that watchPages holds for that id.
 * Any other path answers what the caller routes to it (a Piped API answer), else 404.
 * Every request is recorded.
 */
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInServers : AutoCloseable {
    data class Call(val host: String, val method: String, val path: String, val body: String)

    class Answer(val code: Int, val body: ByteArray, val type: String = "application/json") {
        constructor(code: Int, text: String, type: String = "application/json") : this(code, text.toByteArray(), type)
    }

    val calls = CopyOnWriteArrayList<Call>()
    val watchPages = ConcurrentHashMap<String, String>()
    private val routes = ConcurrentHashMap<String, (Call) -> Answer>()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)

    init {
        route("/watch") { call ->
            watchPages[call.path.substringAfter("v=")]?.let { Answer(200, it, "text/html") } ?: Answer(404, "")
        }
        route("/api/validate") {
            Answer(200, JSONObject().put("ok", false).put("message", "Código de acceso no válido").toString())
        }
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("target/https/server.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.executor = executor
        server.createContext("/") { exchange ->
            val call = Call(
                exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'),
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestBody.readBytes().decodeToString()
            )
            calls += call
            val answer = routes[exchange.requestURI.path]?.invoke(call) ?: Answer(404, "{}")
            exchange.responseHeaders.add("Content-Type", answer.type)
            exchange.sendResponseHeaders(answer.code, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            exchange.responseBody.use { it.write(answer.body) }
        }
        server.start()
    }

    fun route(path: String, answer: (Call) -> Answer) {
        routes[path] = answer
    }

    fun calls(path: String) = calls.filter { it.path.substringBefore('?') == path }

    /** Makes the version server announce apk as version, served from https://primary.example. */
    fun announce(apk: File, version: String) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val android = JSONObject().put("version", version).put("sha256", sha256)
            .put("url", "https://primary.example/files/${apk.name}")
        route("/api/version") { Answer(200, JSONObject().put("android", android).toString()) }
        route("/files/${apk.name}") { Answer(200, apk.readBytes(), "application/vnd.android.package-archive") }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}
