package cn.privatra.btcexecutor

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.privatra.btcexecutor.data.LedgerStore
import cn.privatra.btcexecutor.stubs.SignalServerStub
import cn.privatra.btcexecutor.stubs.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server: SignalServerStub = StandIns.start(context)

    @After
    fun stop() = server.close()

    /**
     * Returns the scenario so callers can close it with use. It returns only once 空闲 is on screen,
     * so no step runs against a half-started activity.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { shows("空闲") }

    /**
     * Matches by substring across all nodes, so text inside a longer line counts. A miss ends in a
     * waitUntil timeout, not an assertion failure.
     */
    private fun shows(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits first for the action's own result text and then for 空闲 again, so each action has
     * finished before the next step starts.
     */
    private fun click(label: String, then: String) {
        rule.onNodeWithText(label).performClick()
        shows(then)
        shows("空闲")
    }

    /**
     * The two fields are found by test tag, but the button is found by its visible label.
     */
    private fun signIn(password: String) {
        rule.onNodeWithTag("Hive Stream 邮箱").performTextInput(StandIns.EMAIL)
        rule.onNodeWithTag("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    @Test
    fun signingInRunsTheChecks() {
        launch().use {
            signIn(StandIns.PASSWORD)
            shows("account: 通过")
            shows("上报账户：${StandIns.EMAIL}")
        }
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        launch().use {
            signIn("wrong")
            shows("登录失败\n账户或密码错误")
            shows("上报账户：未登录")
        }
    }

    @Test
    fun switchesPersistAndTheFractionIsGuarded() {
        launch().use {
            rule.onNodeWithTag("快速档开仓比例").performTextReplacement("0.15")
            // While the lock is on, editing the fraction only brings up the locked notice.
            shows("参数已锁定")
            click("启用实盘", "实盘已启用")
            click("切换模拟", "模拟模式已切换")
            click("切换参数锁", "参数锁已切换")
            rule.onNodeWithTag("快速档开仓比例").performTextReplacement("0.5")
            // Once unlocked, 0.5 is shown as 0.2, which is the same upper bound that
            // OrderSizingPolicy applies.
            shows("0.2")
        }
        // The fresh launch shows live on, simulation off and the lock released. So each single
        // toggle press above was stored, and simulation and the lock started out on.
        launch().use { shows("实盘：已启用  模拟：关  参数锁：未锁定") }
    }

    @Test
    fun recordsAndThePendingProbeShowTheirResults() {
        // Seeded before launch, so the pending query has one observe-only signal to report.
        server.pending["evt-9"] = JSONObject().put("event_id", "evt-9").put("strategy_id", "1h_primary_kdj1h_bb30m_union")
            .put("horizon", "1h").put("event_time", "2026-07-23T10:00:00Z").put("pred", 1).put("direction", "buy")
            .put("component_combo", "kdj1h").put("executable", false).put("observe_only", true)
        // Written straight to the ledger so that the recent-failures export has a rejection reason
        // to show.
        LedgerStore(context).append("execution_rejected", "evt-8", "d", JSONObject().put("reason", "event_page_not_ready"))
        launch().use {
            click("查询待执行信号", "eventId=evt-9")
            click("导出最近失败", "event_page_not_ready")
            click("队列统计", "byStatus")
        }
    }
}
