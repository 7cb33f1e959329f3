/*
 * Immutable settings snapshot where every field has a default, so a bare constructor call yields a
 * complete instance and updates go through copy(), producing a new object.
 */
package cn.privatra.btcexecutor.data

/**
 * A fresh instance starts disarmed with dryRun on and with empty secret, token and auth strings,
 * so nothing is filled in until a caller supplies values.
 */
data class AppSettings(
    val apiBaseUrl: String = DEFAULT_SIGNAL_API_BASE_URL,
    val apiSecret: String = "",
    val clientId: String = "android-binance-live",
    val deviceAlias: String = "",
    val reportBaseUrl: String = "https://reports.example",
    val reportUserEmail: String = "reports@mail.example",
    val authEmail: String = "",
    val authName: String = "",
    val authToken: String = "",
    val reportDeviceToken: String = "",
    val reportEnabled: Boolean = true,
    val armed: Boolean = false,
    val dryRun: Boolean = true,
    val accountEquityFallback: Double = 0.0,
    val fastLaneOrderFraction: Double = DEFAULT_ORDER_FRACTION,
    val slowLaneOrderFraction: Double = DEFAULT_ORDER_FRACTION,
    /** 全局初始余额，默认 2000U。 */
    val initialBalanceUsdt: Double = 2000.0,
    /** 利润转出阈值，默认 4000U。 */
    val profitTransferThresholdUsdt: Double = 4000.0,
    /** 开仓参数锁定开关，默认上锁。 */
    val settingsLocked: Boolean = true,
)
