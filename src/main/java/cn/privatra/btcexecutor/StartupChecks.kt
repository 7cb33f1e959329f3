/*
 * Runs the startup checks on the settings exactly as held in state, reading the value once when
 * called.
 */
package cn.privatra.btcexecutor

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.privatra.btcexecutor.data.AppSettings

internal suspend fun startupChecks(
    context: Context,
    deviceId: String,
    settingsState: MutableState<AppSettings>,
): StartupCheckResult = runStartupChecks(
    context = context,
    settings = settingsState.value,
    deviceId = deviceId,
)
