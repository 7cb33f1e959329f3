/*
 * Runs the startup checks on a copy of the current settings in which a blank report address or
 * user email is replaced by a built-in default.
 */
package cn.privatra.btcexecutor

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.DEFAULT_HIVE_REPORT_BASE_URL
import cn.privatra.btcexecutor.data.DEFAULT_HIVE_REPORT_USER_EMAIL

internal suspend fun startupChecksWithHiddenDefaults(
    context: Context,
    deviceId: String,
    settingsState: MutableState<AppSettings>,
): StartupCheckResult {
    // The defaults apply only to this check run; settingsState is never written, so the stored
    // settings stay blank, and whitespace-only values count as blank.
    return runStartupChecks(
        context = context,
        settings = withHiddenDefaults(settingsState.value),
        deviceId = deviceId,
    )
}

// A blank report address and user fall back to the built-in Hive report defaults.
internal fun withHiddenDefaults(settings: AppSettings): AppSettings = settings.copy(
    reportBaseUrl = settings.reportBaseUrl.ifBlank { DEFAULT_HIVE_REPORT_BASE_URL },
    reportUserEmail = settings.reportUserEmail.ifBlank { DEFAULT_HIVE_REPORT_USER_EMAIL },
)
