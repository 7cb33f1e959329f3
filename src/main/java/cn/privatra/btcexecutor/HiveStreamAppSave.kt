package cn.privatra.btcexecutor

import androidx.compose.runtime.MutableState
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.SettingsRepository

// Persists the settings, then shows them on screen through the state.
internal fun hiveStreamAppSave(
    repository: SettingsRepository,
    settingsState: MutableState<AppSettings>,
    settings: AppSettings,
) {
    repository.save(settings)
    settingsState.value = settings
}
