/*
 * Immutable record of one live signal: its identity, strategy, horizon, time, direction and
 * executability flags, plus optional policy and capital-stake fields. Every field after
 * signalFingerprint has a default, so callers can omit policy and stake data. With those defaults,
 * stakeMultiplier is 1.0, stakeStreakOutcome is "none" and capitalSnapshotVerified is true.
 */
package cn.privatra.btcexecutor.data

data class LiveSignal(
    val eventId: String,
    val strategyId: String,
    val horizon: String,
    val eventTime: String,
    val direction: String,
    val componentCombo: String,
    val executable: Boolean,
    val observeOnly: Boolean,
    val signalFingerprint: String,
    val pred: Int = 0,
    val signalLayer: String = "",
    val policyId: String = "",
    val policyVersion: String = "",
    val policyEpochId: String = "",
    val capitalContractVersion: Int = 0,
    val stakeMultiplier: Double = 1.0,
    val capitalPolicyId: String = "",
    val capitalPolicyVersion: String = "",
    val capitalPolicyEpochId: String = "",
    val stakeStreakOutcome: String = "none",
    val stakeStreakCount: Int = 0,
    val stakeStreakLevel: Int = 0,
    val stakeStateSequence: Int = 0,
    val stakeStateSourceEventId: String = "",
    val stakeOutcomeSource: String = "",
    val capitalSnapshotVerified: Boolean = true,
    val capitalSnapshotError: String = "",
)
