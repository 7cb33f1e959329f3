package cn.privatra.btcexecutor

import android.content.Context
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.network.HiveAuthClient
import cn.privatra.btcexecutor.network.SignalApiClient
import cn.privatra.btcexecutor.util.defaultDeviceAlias
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Each startup check's outcome by name, in the order run; ok only when every check passed. */
internal data class StartupCheckResult(val outcomes: Map<String, Result<String>>) {
    val ok: Boolean get() = outcomes.values.all { it.isSuccess }

    val text: String
        get() = outcomes.entries.joinToString("\n") { (name, outcome) ->
            "$name: " + outcome.fold({ "通过" }, { "失败 ${it.message ?: it.javaClass.simpleName}" })
        }
}

/**
 * Checks the signal server for these settings (health, runtime policy, device register) and, when a
 * token is held, the Hive account at settings.reportBaseUrl. Runs on the IO dispatcher; a failure
 * becomes that check's outcome.
 */
internal suspend fun runStartupChecks(
    context: Context,
    settings: AppSettings,
    deviceId: String,
): StartupCheckResult = withContext(Dispatchers.IO) {
    val api = SignalApiClient(settings, deviceId)
    val outcomes = linkedMapOf<String, Result<String>>()
    outcomes["health"] = runCatching { api.health().toString() }
    outcomes["policy"] = runCatching { api.policy().also { check(!it.killSwitch) { "kill_switch" } }.toString() }
    outcomes["register"] = runCatching { api.register(settings.deviceAlias.ifBlank { defaultDeviceAlias(context) }).toString() }
    if (settings.authToken.isNotBlank()) {
        outcomes["account"] = runCatching { HiveAuthClient(settings.reportBaseUrl).accountStatus(settings.authToken).toString() }
    }
    StartupCheckResult(outcomes)
}
