/*
 * Launches MainActivity against the stub server the way the launcher would, then prints the
 * settled first screen's semantics tree. Under native graphics it also saves that screen as a PNG.
 * The empty compose rule attaches to the activity that ActivityScenario starts. Dienst is started
 * before the launch and stopped once the scenario is closed.
 */
package de.evmenix.familie

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.evmenix.familie.stubs.Dienst
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (tools/start.sh), not a test: does the host's part and no more. Server
 * replacement up, MainActivity from the launcher intent, settle, print the first screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartBeispiel {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Dienst.start()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { szenario ->
            compose.waitForIdle()
            // A depth of Int.MAX_VALUE prints the whole tree, not just its upper levels.
            println("=== Erste Seite ===\n" + compose.onRoot().printToString(Int.MAX_VALUE))
            // Only in the native graphics mode is the decor view drawn into a bitmap.
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                szenario.onActivity { a ->
                    val v = a.window.decorView
                    val bild = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bild))
                    val datei = File("target/start.png")
                    datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Bild: ${datei.absolutePath}")
                }
            }
        }
        Dienst.stop()
    }
}
