package cn.privatra.btcexecutor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.DeviceSnapshot
import cn.privatra.btcexecutor.data.LedgerStore
import cn.privatra.btcexecutor.data.MAX_CONFIGURABLE_ORDER_FRACTION
import cn.privatra.btcexecutor.data.OutboxStore
import cn.privatra.btcexecutor.data.SettingsRepository
import cn.privatra.btcexecutor.network.HiveAuthClient
import cn.privatra.btcexecutor.network.SignalApiClient
import cn.privatra.btcexecutor.util.androidDeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var repository: SettingsRepository
    private lateinit var settings: MutableState<AppSettings>
    private lateinit var deviceId: String
    private lateinit var ledger: LedgerStore
    private lateinit var outbox: OutboxStore
    private val busy = mutableStateOf(false)
    private val dialog = mutableStateOf<UiDialog?>(null)
    private val snapshot = mutableStateOf(DeviceSnapshot(ok = false, detail = "尚未读取交易页面"))
    private val checksOk = mutableStateOf(false)
    private val email = mutableStateOf("")
    private val password = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = SettingsRepository(this)
        settings = mutableStateOf(repository.load())
        deviceId = repository.deviceId()
        ledger = LedgerStore(this)
        outbox = OutboxStore(this)
        setContent {
            val current = settings.value
            val signedIn = current.authToken.isNotBlank()
            Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(12.dp)) {
                val status = dialog.value?.let { "${it.title}\n${it.message}" } ?: getString(R.string.app_name)
                MainActivityLambda23(Modifier, status, current, busy.value, snapshot.value, signedIn, 0)
                    .invoke(currentComposer, 0)
                val noTrailing = composable {}
                MainActivityLambda21(email.value, { email.value = it }, "Hive Stream 邮箱", true, false, 1, noTrailing, 0, 0)
                    .invoke(currentComposer, 0)
                MainActivityLambda21(password.value, { password.value = it }, "密码", true, true, 1, noTrailing, 0, 0)
                    .invoke(currentComposer, 0)
                MainActivityLambda0(
                    busy.value, signedIn, checksOk.value, dialog.value != null, current.armed,
                    { setFraction(it) { copy(slowLaneOrderFraction = it) } },
                    { settings.value = settings.value.copy(deviceAlias = it) },
                    ::login,
                    { persist(settings.value.copy(authToken = "", reportDeviceToken = ""), "已退出登录") },
                    { perform("账户状态") { HiveAuthClient(withHiddenDefaults(settings.value).reportBaseUrl).accountStatus(settings.value.authToken).toString(2) } },
                    ::checkWithHiddenDefaults,
                    { perform("启动检查（当前设置）") { checked(startupChecks(this@MainActivity, deviceId, settings)) } },
                    { persist(settings.value, "设置已保存") },
                    { perform("账本") { ledger.exportJsonl() } },
                    { perform("页面检查记录") { ledger.exportPageProbeJsonl() } },
                    { perform("最近失败") { ledger.exportLastFailuresJsonl() } },
                    { perform("最近事件") { ledger.recentEvents().toString(2) } },
                    { perform("发送队列") { outbox.exportJsonl() } },
                    { perform("队列统计") { outbox.summary().toString(2) } },
                    { dialog.value = null },
                    0, 0,
                ).invoke(currentComposer, 0)
                MainActivityLambda3(
                    Modifier, current, busy.value, checksOk.value, snapshot.value,
                    { setFraction(it) { copy(fastLaneOrderFraction = it) } },
                    { settings.value = settings.value.copy(apiBaseUrl = it) },
                    { perform("设备注册") { api().register(settings.value.deviceAlias).toString(2) } },
                    { perform("心跳") { api().heartbeat(androidDeviceIdentity(this@MainActivity, "online")).toString(2) } },
                    { perform("运行策略") { api().policy().toString() } },
                    { perform("待执行信号") { api().pendingProbeFast().toString() } },
                    { perform("发送队列") { flushOutbox() } },
                    { persist(settings.value.copy(armed = true), "实盘已启用") },
                    { persist(settings.value.copy(armed = false), "实盘已停用") },
                    { persist(settings.value.copy(dryRun = !settings.value.dryRun), "模拟模式已切换") },
                    { persist(settings.value.copy(settingsLocked = !settings.value.settingsLocked), "参数锁已切换") },
                    0, 0,
                ).invoke(currentComposer, 0)
            }
        }
        checkWithHiddenDefaults()
    }

    private fun api() = SignalApiClient(settings.value, deviceId)

    // Runs the work off the main thread with busy set, then shows its outcome in the dialog.
    private fun perform(title: String, work: suspend () -> String) {
        busy.value = true
        lifecycleScope.launch {
            val message = runCatching { withContext(Dispatchers.IO) { work() } }
                .getOrElse { it.message ?: it.javaClass.simpleName }
            dialog.value = UiDialog(title, message.ifBlank { "（无记录）" }.take(4000))
            busy.value = false
        }
    }

    private fun checkWithHiddenDefaults() =
        perform("初始化检查") { checked(startupChecksWithHiddenDefaults(this@MainActivity, deviceId, settings)) }

    private fun checked(result: StartupCheckResult): String {
        checksOk.value = result.ok
        return result.text
    }

    private fun login() {
        busy.value = true
        val before = settings.value
        lifecycleScope.launch {
            submitHiveStreamLogin(email.value, password.value, busy, settings, repository, dialog)
            if (settings.value !== before) checkWithHiddenDefaults()
        }
    }

    private fun persist(next: AppSettings, message: String) {
        hiveStreamAppSave(repository, settings, next)
        dialog.value = UiDialog("设置", message)
    }

    private fun setFraction(value: Double, update: AppSettings.(Double) -> AppSettings) {
        if (settings.value.settingsLocked) {
            dialog.value = UiDialog("参数已锁定", "解锁后才能修改开仓比例。")
        } else {
            settings.value = settings.value.update(value.coerceIn(0.0, MAX_CONFIGURABLE_ORDER_FRACTION))
        }
    }

    private fun flushOutbox(): String {
        val api = api()
        val due = outbox.due()
        val delivered = due.count { item ->
            runCatching { api.postOutbox(item.path, item.payload) }
                .onSuccess { outbox.markDelivered(item.id) }
                .onFailure { outbox.markFailed(item.id, it.message ?: it.javaClass.simpleName) }
                .isSuccess
        }
        return "已送达 $delivered / ${due.size}"
    }
}
