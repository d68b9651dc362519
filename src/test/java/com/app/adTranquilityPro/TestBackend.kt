package com.app.adTranquilityPro

import android.os.Looper
import com.github.kittinunf.fuel.core.FuelManager
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/**
 * Runs the backend stand-in (stubs/backend) on the port of the app's base_url setting, on a fresh
 * copy of its data file, and lets tests wait on the main looper for answers.
 */
object TestBackend {
    /** The app's base_url port; -Dbackend.port gives a private one (the tests then point Fuel at it). */
    val PORT = System.getProperty("backend.port")?.toInt() ?: 8089
    private val root = File(System.getProperty("app.root") ?: ".")
    /** Kept in the JVM's system properties, so every Robolectric sandbox sees the same process. */
    private var process: Process?
        get() = System.getProperties()["test.backend.process"] as Process?
        set(value) {
            if (value == null) System.getProperties().remove("test.backend.process")
            else System.getProperties()["test.backend.process"] = value
        }
    val dataFile: File
        get() = File(System.getProperty("test.backend.data"))

    /** The stand-in's seed data, as text. */
    val seed: String
        get() = File(root, "stubs/backend/data.json").readText()

    /** Starts the stand-in on a fresh copy of its data, or on [data] (restarting it if it runs). */
    fun restart(data: String = seed) {
        stop()
        val file = File.createTempFile("backend", ".json").also { it.writeText(data) }
        System.setProperty("test.backend.data", file.path)
        process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            File(root, "stubs/backend/Backend.java").path, PORT.toString(), file.path
        ).inheritIO().start()
        waitUntil(60_000) { isUp() }
        FuelManager.instance.basePath = "http://127.0.0.1:$PORT"
    }

    fun ensureStarted() {
        if (process?.isAlive != true) restart()
        FuelManager.instance.basePath = "http://127.0.0.1:$PORT"
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
        process = null
        waitUntil(5_000) { !isUp() }
    }

    /** The stand-in's saved state, as text. */
    fun state(): String = dataFile.readText()

    private fun isUp() = runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }
}

/** Idles the main looper until [done] holds, or fails after [millis]. */
fun waitUntil(millis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $millis ms")
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
