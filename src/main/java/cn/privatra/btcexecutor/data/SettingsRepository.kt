/*
 * Persists app settings, with plain values in one private SharedPreferences file and the API
 * secret, auth token and report device token encrypted through SecureStore. load decrypts the
 * secrets and builds AppSettings. loadRuntime rebuilds AppSettings from the current preferences
 * but reuses secrets that were already loaded. save writes every field back and handles the tokens
 * together, so clearing the auth token or changing the sign-in email drops the report device
 * token. Reads are not free of side effects, because a missing device id or device alias is
 * generated and stored on first read.
 */
package cn.privatra.btcexecutor.data

import android.content.Context
import android.provider.Settings
import cn.privatra.btcexecutor.util.defaultDeviceAlias

class SettingsRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("btc_executor_settings", Context.MODE_PRIVATE)
    private val secure = SecureStore(context)

    /**
     * Returns the stored id if there is one. On the first call it builds an id from ANDROID_ID, or
     * from "unknown" when that is null, and persists it, so later calls match even if ANDROID_ID
     * changes.
     */
    fun deviceId(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        return prefs.getString("device_id", null) ?: "android-$androidId".also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    fun load(): AppSettings {
        // A stored secret that is missing, cannot be decrypted or is blank falls back to
        // EmbeddedSecrets.liveApiSecret().
        val secretPayload = secure.get("api_secret")?.takeIf { it.isNotBlank() } ?: EmbeddedSecrets.liveApiSecret()
        // Tokens become empty strings when they are absent or cannot be decrypted.
        val authToken = secure.get("auth_token").orEmpty()
        val reportDeviceToken = secure.get("report_device_token").orEmpty()
        return loadWithSecrets(secretPayload, authToken, reportDeviceToken)
    }

    /**
     * Skips keystore decryption by taking the three secrets from an AppSettings loaded earlier.
     */
    fun loadRuntime(cachedSecrets: AppSettings): AppSettings {
        return loadWithSecrets(
            secretPayload = cachedSecrets.apiSecret,
            authToken = cachedSecrets.authToken,
            reportDeviceToken = cachedSecrets.reportDeviceToken,
        )
    }

    private fun loadWithSecrets(secretPayload: String, authToken: String, reportDeviceToken: String): AppSettings {
        // Each URL goes through urlOrDefault, so a stored report URL without an http or https
        // scheme yields an empty string. Numeric fields are stored as floats and widened back to
        // doubles.
        return AppSettings(
            apiBaseUrl = urlOrDefault("api_base_url", DEFAULT_SIGNAL_API_BASE_URL),
            apiSecret  = secretPayload,
            clientId  = prefs.getString("client_id", "android-binance-live") ?: "android-binance-live",
            deviceAlias = defaultedDeviceAlias(),
            reportBaseUrl = urlOrDefault("report_base_url", ""),
            reportUserEmail = nonBlank("report_user_email", ""),
            authEmail = prefs.getString("auth_email", "")?.trim().orEmpty(),
            authName = prefs.getString("auth_name", "").orEmpty(),
            authToken = authToken,
            reportDeviceToken = reportDeviceToken,
            reportEnabled = prefs.getBoolean("report_enabled", true),
            armed = prefs.getBoolean("armed", false),
            dryRun = prefs.getBoolean("", true),
            accountEquityFallback = prefs.getFloat("account_equity_fallback", 0f).toDouble(),
            fastLaneOrderFraction = prefs.getFloat("fast_lane_order_fraction", 0.12f).toDouble(),
            slowLaneOrderFraction = prefs.getFloat("slow_lane_order_fraction", 0.12f).toDouble(),
            initialBalanceUsdt = prefs.getFloat("initial_balance_usdt", 2000f).toDouble(),
            profitTransferThresholdUsdt = prefs.getFloat("profit_transfer_threshold_usdt", 4000f).toDouble(),
            settingsLocked = prefs.getBoolean("settings_locked", true),
        )
    }

    fun save(settings: AppSettings) {
        // A changed sign-in email makes the stored report device token stale.
        val emailChanged = prefs.getString("auth_email", "")?.trim()?.let { prevEmail ->
            prevEmail.isNotBlank() && prevEmail != settings.authEmail.trim().lowercase()
        } == true
        if (emailChanged) {
            secure.remove("report_device_token")
        }
        // Doubles are narrowed to Float, so a fraction of 0.1, for example, reloads as about
        // 0.10000000149 rather than exactly 0.1.
        prefs.edit()
            .putString("api_base_url", settings.apiBaseUrl.trim().trimEnd(*charArrayOf()))
            .putString("client_id", settings.clientId.trim())
            .putString("device_alias", settings.deviceAlias.trim())
            .putString("report_base_url", settings.reportBaseUrl.trim().trimEnd(*charArrayOf()))
            .putString("report_user_email", settings.reportUserEmail.trim())
            .putString("auth_email", settings.authEmail.trim().lowercase())
            .putString("auth_name", settings.authName.trim())
            .putBoolean("report_enabled", settings.reportEnabled)
            .putBoolean("armed", settings.armed)
            .putBoolean("", settings.dryRun)
            .putFloat("account_equity_fallback", settings.accountEquityFallback.toFloat())
            .putFloat("fast_lane_order_fraction", settings.fastLaneOrderFraction.toFloat())
            .putFloat("slow_lane_order_fraction", settings.slowLaneOrderFraction.toFloat())
            .putFloat("initial_balance_usdt", settings.initialBalanceUsdt.toFloat())
            .putFloat("profit_transfer_threshold_usdt", settings.profitTransferThresholdUsdt.toFloat())
            .putBoolean("settings_locked", settings.settingsLocked)
            .apply()
        // The embedded fallback secret is never copied into secure storage, and a blank secret
        // leaves the stored one untouched.
        if (settings.apiSecret.isNotBlank() && settings.apiSecret != EmbeddedSecrets.liveApiSecret()) {
            secure.put("api_secret", settings.apiSecret.trim())
        }
        // A blank auth token clears both stored tokens.
        if (settings.authToken.isNotBlank()) {
            secure.put("auth_token", settings.authToken.trim())
        } else {
            secure.remove("auth_token")
            secure.remove("report_device_token")
        }
        // After an email change the removal above stands, even if a device token was supplied.
        if (settings.authToken.isNotBlank() && settings.reportDeviceToken.isNotBlank() && !emailChanged) {
            secure.put("report_device_token", settings.reportDeviceToken.trim())
        }
    }

    /**
     * A blank or whitespace-only token clears the stored one; any other token is stored trimmed.
     */
    fun updateReportDeviceToken(token: String) {
        val clean = token.trim()
        if (clean.isBlank()) {
            secure.remove("report_device_token")
        } else {
            secure.put("report_device_token", clean)
        }
    }

    /**
     * A stored value that is blank after trimming also yields the fallback.
     */
    private fun nonBlank(key: String, fallback: String): String =
        prefs.getString(key, fallback)?.trim().orEmpty().ifBlank { fallback }

    /**
     * Writes the generated alias on first read, so later loads return the same value.
     */
    private fun defaultedDeviceAlias(): String {
        val current = prefs.getString("device_alias", null)?.trim().orEmpty()
        if (current.isNotBlank()) return current
        val fallback = defaultDeviceAlias(context)
        prefs.edit().putString("device_alias", fallback).apply()
        return fallback
    }

    private fun urlOrDefault(key: String, fallback: String): String {
        val value = nonBlank(key, fallback).trimEnd(*charArrayOf())
        return if (value.startsWith("http://") || value.startsWith("https://")) value else fallback
    }
}
