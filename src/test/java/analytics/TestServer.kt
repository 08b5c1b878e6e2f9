/*
 * Test support: an in-process HTTP server on a free port that records each request's path and JSON
 * body in a queue and answers with a fixed status, plus a polling helper. Tests point
 * SessionConfig at url and then take requests one by one with next.
 */
package analytics

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A server on 127.0.0.1 that keeps each POST's path and JSON body and answers [status].
 */
class TestServer(status: Int = 200) : AutoCloseable {
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port, which url then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received.add(exchange.requestURI.path to JSONObject(String(exchange.requestBody.readBytes())))
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Returns null when nothing arrives within the wait; tests use this to show that no request
     * was sent.
     */
    fun next(seconds: Long = 5): Pair<String, JSONObject>? = received.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}

fun waitUntil(condition: () -> Boolean): Boolean {
    // Checks up to 50 times, 100 ms apart, for about five seconds in all, then once more.
    repeat(50) { if (condition()) return true; Thread.sleep(100) }
    return condition()
}
