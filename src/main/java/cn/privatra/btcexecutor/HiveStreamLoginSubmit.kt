/*
 * Runs the login off the main thread, clears the busy flag, then either saves the signed-in
 * account into settings and shows a success dialog, or shows a failure dialog. Both outcomes leave
 * busyState false and replace the dialog state.
 */
package cn.privatra.btcexecutor

import androidx.compose.runtime.MutableState
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitHiveStreamLogin(
    email: String,
    password: String,
    busyState: MutableState<Boolean>,
    settingsState: MutableState<AppSettings>,
    repository: SettingsRepository,
    dialogState: MutableState<UiDialog?>,
) {
    // hiveStreamLogin blocks, so it runs on the IO dispatcher; withContext then resumes on the
    // caller's context before Compose state is touched.
    val result = withContext(Dispatchers.IO) { hiveStreamLogin(email, password) }
    // This is cleared before branching, so neither outcome leaves the UI stuck busy.
    busyState.value = false
    result.onSuccess { session ->
        val current = settingsState.value
        // Account and email both take the session email, a successful login always turns
        // auto-report on, and another account's report device token is dropped.
        hiveStreamAppSave(
            repository,
            settingsState,
            current.copy(
                reportUserEmail = session.email,
                authEmail = session.email,
                authName = session.name,
                authToken = session.token,
                reportDeviceToken = current.reportDeviceToken
                    .takeIf { current.authEmail.isBlank() || current.authEmail.equals(session.email.trim(), ignoreCase = true) }
                    .orEmpty(),
                reportEnabled = true,
            ),
        )
        dialogState.value = UiDialog(
            "登录成功",
            "已绑定 ${session.email} 作为 Web 上报账户。正在执行初始化检查。",
        )
    }
    // When the exception has no message, the exception's class name is shown instead.
    result.onFailure { error ->
        dialogState.value = UiDialog(
            "登录失败",
            (error.message ?: error.javaClass.simpleName) + "\n\n处理建议：确认 Hive Stream 账户、密码和访问白名单。",
        )
    }
}
