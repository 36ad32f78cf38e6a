/*
 * Holds one stub backend for the whole test process, publishes its base URL as a system property,
 * and lets tests take the server down and bring it back.
 */
package com.syrovex.mapper

import com.syrovex.mapper.stubs.StubBackend
import java.net.ServerSocket

/**
 * The stubs/ backend, started once for the test run: ApiClient builds its Retrofit once per
 * process, so every test reaches the same base URL. stop() and restart() keep its port.
 */
object TestBackend {
    private var port = 0

    val stub: StubBackend by lazy {
        // A port named from the start: MockWebServer binds it with SO_REUSEADDR then, so that
        // restart() gets it back while closed connections still linger in TIME_WAIT.
        StubBackend().start(ServerSocket(0).use { it.localPort }).also {
            // The port is recorded only when the lazy block first runs, so restart() binds the
            // same port and the base URL that was published stays valid.
            port = it.port
            System.setProperty("mapper.api.baseUrl", it.baseUrl)
        }
    }

    fun stop() = stub.stop()

    fun restart() {
        stub.start(port)
    }
}
