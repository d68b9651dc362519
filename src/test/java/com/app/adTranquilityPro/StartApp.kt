/*
 * Runs the app's start path and records what appears. It starts the backend, runs SplashActivity,
 * then rebuilds the activity named in the started intent with that same intent. It waits for
 * layout, then hands the decor view to visibleTexts and to a bitmap canvas.
 */
package com.app.adTranquilityPro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.adTranquilityPro.app.ui.splash.SplashActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the backend stand-in, launches
 * SplashActivity, follows it to the screen it opens, prints that screen's visible texts and saves
 * a PNG of it (target/start-screen.png, or -Dscreen.png=PATH).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        TestBackend.ensureStarted()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = shadowOf(RuntimeEnvironment.getApplication())
            .nextStartedActivity
        // The class is loaded by name and built with the original intent, so any target screen
        // works and keeps its extras.
        val activity = Robolectric.buildActivity(
            Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next
        ).setup().get()
        val root = activity.window.decorView
        // The decor view has width 0 until its first layout, and createBitmap rejects a zero size.
        waitUntil(5_000) { root.width > 0 }
        // The pause gives background work that the screen started time to post results, which
        // idle() then runs on the main looper.
        Thread.sleep(1_000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Screen: ${activity.javaClass.simpleName}")
        visibleTexts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path resolves against the working directory.
        val out = File(System.getProperty("screen.png") ?: "target/start-screen.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${out.path}")
    }

    /**
     * A depth-first walk in child order; isShown is false when the view or any ancestor is hidden,
     * so hidden subtrees give nothing, and blank texts are dropped.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
