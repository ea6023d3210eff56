/*
 * Holds the HTTP helpers for the integration tests. example starts the server in this JVM on a
 * free port the first time it is read, and call sends one request with a JSON content type plus
 * optional header pairs, returning status and body as a Reply. ExampleProcess runs the example's
 * main in a separate JVM with extra system properties, blocks until the log shows it listening,
 * and stops the process on close.
 */
package jetbrains.gap

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class Reply(val status: Int, val body: String) {
    /**
     * Parses the body again on every read.
     */
    val json: JsonNode get() = ObjectMapper().readTree(body)

    override fun toString() = "$status $body"
}

private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

/**
 * Binds port 0 so the OS picks a free port, then closes the socket and returns the port number.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

// the example started in this JVM, as its main does
val example: String by lazy {
    val port = freePort()
    jetbrains.gap.example.start(port)
    "http://127.0.0.1:$port/api"
}

/**
 * Headers are name and value pairs, as in ("X-A", "1"). An odd count leaves a last chunk of one
 * element, and destructuring that chunk throws.
 */
fun call(method: String, path: String, body: String? = null, vararg headers: String, base: String = example): Reply {
    val request = HttpRequest.newBuilder(URI.create(base + path))
        .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
        .header("Content-Type", "application/json")
    headers.toList().chunked(2).forEach { (name, value) -> request.header(name, value) }
    val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    return Reply(response.statusCode(), response.body())
}

/**
 * Sends a GET without a body, passing headers through as pairs.
 */
fun get(path: String, vararg headers: String, base: String = example) = call("GET", path, null, *headers, base = base)

/**
 * Reads each element's id as text; an element without an id throws.
 */
fun ids(node: JsonNode) = node.map { it["id"].asText() }

// the example's main in its own JVM, started with the given system properties
class ExampleProcess(vararg properties: String) : AutoCloseable {
    private val port = freePort()
    val base = "http://127.0.0.1:$port/api"
    /**
     * Standard output and error are merged into this temporary file, which output reads back.
     */
    private val log = File.createTempFile("gap-example", ".log").apply { deleteOnExit() }
    private val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Dgap.example.port=$port") + properties + "jetbrains.gap.example.MainKt")
        .redirectErrorStream(true).redirectOutput(log).start()

    /**
     * Polls the log every 100 ms for up to 60 s. It fails, with the log so far, if the process
     * exits or the time runs out. output is a getter without a backing field, so it can be read
     * here even though it is declared below.
     */
    init {
        val deadline = System.currentTimeMillis() + 60_000
        while (!output.contains("GAP example listening")) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "example did not start: $output" }
            Thread.sleep(100)
        }
    }

    val output: String get() = log.readText()

    /**
     * Waits for the process to end after destroying it, so its port is free once close returns.
     */
    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
