/*
 * Outcome of a snapshot check: the multiplier to apply, a verified flag and an error code.
 */
package cn.privatra.btcexecutor.risk

data class CapitalSnapshotDecision(
    val multiplier: Double,
    val verified: Boolean,
    val error: String,
)
