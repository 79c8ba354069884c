/*
 * Launches MainActivity under Robolectric for a manual look, driven by main rather than by a test
 * suite. main writes a release directory with a 64 KiB APK and a release.json, starts
 * ApiServerStub on it, and sets capstore.api.url before the test class runs, so the app reads the
 * server's URL. JUnitCore then runs launch, which waits for the UI to settle, prints every text
 * and content description in the semantics tree, and draws the window into a PNG. The process exit
 * code follows the JUnit result.
 */
package ng.com.cannysoft.capstore

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import apiserver.ApiServerStub
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`bash build.sh run`): starts the server stand-in (stubs/apiserver) with a
 * release in target/run-app-release, points the app at it, launches MainActivity under
 * Robolectric, prints the texts on the screen and saves a picture of the window to
 * target/run-app.png. A plain run, not a test (surefire leaves RunApp* out).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitForIdle()
        println("MainActivity shows:")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = rule.activity.window.decorView
        // The size is clamped to at least 1 because createBitmap throws on a zero width or height,
        // for example before the window has been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, where the view tree must be touched.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/run-app.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the window (${view.width}x${view.height}): ${out.absolutePath}")
    }

    /**
     * The tree is walked depth first, parent before children. A node with the text "Save" and the
     * description "Close" gives "Save" and then "[Close]", followed by its children's lines.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        ) + node.children.flatMap { texts(it) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val release = File("target/run-app-release").apply { mkdirs() }
            File(release, "capstore-9.apk").writeBytes(ByteArray(64 * 1024) { it.toByte() })
            File(release, "release.json").writeText(
                """{"versionCode": 9, "versionName": "1.9", "notes": "A release served by the stand-in.", "apk": "capstore-9.apk"}""",
            )
            val server = ApiServerStub(release)
            // The property must be set before JUnitCore makes the app, or the container would not
            // see this server's URL.
            System.setProperty("capstore.api.url", server.baseUrl)
            println("Server stand-in at ${server.baseUrl}")
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            // The server is stopped first, and the exit code is 0 only when launch passed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
