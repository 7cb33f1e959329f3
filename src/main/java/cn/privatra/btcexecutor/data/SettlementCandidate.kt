/*
 * Plain data record for one settlement candidate, identified by event and strategy and due at an
 * epoch-second time; trailing fields default to empty or null.
 */
package cn.privatra.btcexecutor.data

/**
 * postBalance and postOpenCount are nullable, so an absent value stays distinct from zero.
 */
data class SettlementCandidate(
    val eventId: String,
    val strategyId: String,
    val horizon: String,
    val eventTime: String,
    val direction: String,
    val componentCombo: String,
    val amount: Double,
    val submittedAt: String,
    val postBalance: Double?,
    val postOpenCount: Int?,
    val dueAtEpochSeconds: Long,
    val bundleId: String = "",
    val orderAmounts: List<Double> = emptyList(),
    val childOrdersJson: String? = null,
    val entryPrice: Double? = null,
    val openIdentitiesJson: String? = null,
)
