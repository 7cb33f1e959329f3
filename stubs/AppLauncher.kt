// Launches the app on this machine under Robolectric (a stand-in for the device): the host's part
// only (StandIns, one pending signal), then MainActivity; prints the screen's text and writes
// target/screen.png. Run with `mvn test -Dtest=AppLauncher`; the normal test run leaves it out.
package cn.privatra.btcexecutor.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.privatra.btcexecutor.MainActivity
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class AppLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        StandIns.start(ApplicationProvider.getApplicationContext()).use { server ->
            server.pending["evt-1"] = JSONObject().put("event_id", "evt-1").put("strategy_id", "1h_primary_kdj1h_bb30m_union")
                .put("horizon", "1h").put("event_time", Instant.now().toString()).put("pred", 1).put("direction", "buy")
                .put("component_combo", "kdj1h+bb30m").put("executable", false).put("observe_only", true)
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitUntil(10_000) { server.registered.isNotEmpty() }
                rule.waitForIdle()
                rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                    println(listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(), node.config.getOrNull(SemanticsProperties.EditableText)).joinToString(" "))
                }
                val image = rule.onRoot().captureToImage().asAndroidBitmap()
                File("target/screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/screen.png (${image.width}x${image.height})")
            }
        }
    }
}
