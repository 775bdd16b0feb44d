package io.wellelio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.rules.ExternalResource

/**
 * Runs the stub backend (stubs/StubServer.java) as its own process on a free loopback port, on a
 * copy of its data file that a test may edit, and points the app's base-URL setting at it before
 * the activity starts (order this rule before the compose rule).
 */
class StubBackend(private val up: Boolean = true) : ExternalResource() {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    val data: File = File.createTempFile("threads", ".json").also { File("stubs/threads.json").copyTo(it, overwrite = true) }
    private var process: Process? = null

    override fun before() {
        pointAppAt(url)
        if (up) start()
    }

    override fun after() = stop()

    fun start() {
        process = ProcessBuilder("java", "-cp", System.getProperty("android.all.jar"), "stubs/StubServer.java", "$port", data.path)
            .redirectErrorStream(true).redirectOutput(File("target/stub-$port.log")).start()
        val until = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process!!.isAlive && System.currentTimeMillis() < until) { "stub backend did not start: " + File("target/stub-$port.log").readText() }
            Thread.sleep(100)
        }
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}

/** Writes the app's own base-URL setting (the preference ApiClient reads). */
fun pointAppAt(url: String) {
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("gw.prefs", Context.MODE_PRIVATE)
        .edit().putString("baseUrl", url).commit()
}
