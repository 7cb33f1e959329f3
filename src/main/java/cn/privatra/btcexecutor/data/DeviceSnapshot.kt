/*
 * Immutable record of one observed device state, from the foreground package down to a free-text
 * detail.
 */
package cn.privatra.btcexecutor.data

/**
 * Every flag defaults to false, and balance and openCount default to null, so a bare
 * DeviceSnapshot(ok) reports nothing present and no value, not zero.
 */
data class DeviceSnapshot(
    val ok: Boolean,
    val foregroundPackage: String = "",
    val onEventPage: Boolean = false,
    val hasOrderPanel: Boolean = false,
    val hasAmountInput: Boolean = false,
    val hasHorizonButtons: Boolean = false,
    val hasBuyButton: Boolean = false,
    val hasSellButton: Boolean = false,
    val keyboardLikelyOpen: Boolean = false,
    val visibleTextSummary: String = "",
    val balance: Double? = null,
    val openCount: Int? = null,
    val detail: String = "",
)
