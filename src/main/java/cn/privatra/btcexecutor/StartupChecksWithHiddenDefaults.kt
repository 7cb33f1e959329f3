package cn.privatra.btcexecutor

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.privatra.btcexecutor.data.AppSettings

internal suspend fun startupChecksWithHiddenDefaults(
    context: Context,
    deviceId: String,
    settingsState: MutableState<AppSettings>,
): StartupCheckResult {
    // The hidden defaults are applied to a copy passed to the checks only; settingsState itself is
    // never written here.
    return runStartupChecks(
        context = context,
        settings = withHiddenDefaults(settingsState.value),
        deviceId = deviceId,
    )
}
