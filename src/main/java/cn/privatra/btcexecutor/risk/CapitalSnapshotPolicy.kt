/*
 * Checks a signed capital snapshot attached to a live signal and decides which stake multiplier
 * may be used. The checks run in a fixed order: presence of a capital policy id, then field
 * consistency and streak arithmetic, then an HMAC check with the shared secret, then an execution
 * signature check with the supplied public key. Any failure returns multiplier 1.0 with verified
 * false and a distinct error code. Only a snapshot that passes every step keeps its raw
 * multiplier.
 */
package cn.privatra.btcexecutor.risk

import cn.privatra.btcexecutor.data.S4_1H_STRATEGY_ID
import cn.privatra.btcexecutor.data.S4_30M_STRATEGY_ID
import cn.privatra.btcexecutor.data.S4_CAPITAL_CONTRACT_VERSION
import cn.privatra.btcexecutor.data.S4_CAPITAL_POLICY_ID
import cn.privatra.btcexecutor.data.S4_CAPITAL_POLICY_VERSION
import cn.privatra.btcexecutor.data.S4_POLICY_ID
import cn.privatra.btcexecutor.data.S4_POLICY_VERSION
import cn.privatra.btcexecutor.util.HmacSigner
import java.time.Instant
import kotlin.math.abs
import kotlin.math.pow

object CapitalSnapshotPolicy {
    /**
     * Absolute tolerance for comparing the supplied multiplier with the one recomputed from the
     * streak. It absorbs floating-point error from pow.
     */
    private const val MULTIPLIER_TOLERANCE = 1e-9

    fun evaluate(
        secret: String,
        signature: String,
        executionPublicKeyDerB64: String,
        executionSignature: String,
        eventId: String,
        strategyId: String,
        horizon: String,
        eventTime: String,
        pred: Int,
        direction: String,
        componentCombo: String,
        signalLayer: String,
        strategyPolicyId: String,
        strategyPolicyVersion: String,
        strategyPolicyEpochId: String,
        executable: Boolean,
        observeOnly: Boolean,
        capitalContractVersion: Int,
        capitalPolicyId: String,
        capitalPolicyVersion: String,
        capitalPolicyEpochId: String,
        rawMultiplier: Double,
        streakOutcome: String,
        streakCount: Int,
        streakLevel: Int,
        stateSequence: Int,
        sourceEventId: String,
        outcomeSource: String,
    ): CapitalSnapshotDecision {
        // A blank policy id means no snapshot was supplied. It is reported separately from
        // malformed metadata.
        if (capitalPolicyId.isBlank())
            return CapitalSnapshotDecision(1.0, false, "capital_snapshot_missing")
        // Only the 30m and 1h horizons map to a strategy. Any other horizon yields a blank string,
        // which fails metadataValid.
        val expectedStrategy = when (horizon) {
            "30m" -> S4_30M_STRATEGY_ID
            "1h" -> S4_1H_STRATEGY_ID
            else -> ""
        }
        // pred 1 must pair with buy and pred 0 with sell. Any other pred gives a blank string and
        // fails.
        val expectedDirection = when (pred) {
            1 -> "buy"
            0 -> "sell"
            else -> ""
        }
        // A win or loss streak needs a count of at least 1, a matching level, a positive sequence,
        // a source event id and the recomputed multiplier. "none" requires every streak field to
        // be zero or blank and the multiplier to be 1.0. Any other outcome string is invalid.
        val streakValid = when (streakOutcome) {
            "win", "loss" -> {
                // The level is the count capped at 4. Six losses give level 4 and expect 0.8^4 =
                // 0.4096, and four wins expect 1.1^4 = 1.4641, the OrderSizingPolicy bounds.
                val expectedLevel = minOf(streakCount, 4)
                val expectedRaw = when (streakOutcome) {
                    "win" -> 1.1.pow(expectedLevel.toDouble())
                    else -> 0.8.pow(expectedLevel.toDouble())
                }
                streakCount >= 1 &&
                    streakLevel == expectedLevel && stateSequence >= 1 &&
                    sourceEventId.isNotBlank() &&
                    abs(rawMultiplier - expectedRaw) <= MULTIPLIER_TOLERANCE
            }
            "none" -> streakCount == 0 && streakLevel == 0 &&
                stateSequence == 0 && sourceEventId.isBlank() &&
                abs(rawMultiplier - 1.0) <= MULTIPLIER_TOLERANCE
            else -> false
        }
        // The cheap field checks run before the signature work. eventTime must parse as an
        // ISO-8601 instant, and the multiplier must be finite and within the OrderSizingPolicy
        // bounds.
        val metadataValid = eventId.isNotBlank() && expectedStrategy.isNotBlank() &&
            strategyId == expectedStrategy &&
            runCatching { Instant.parse(eventTime) }.isSuccess &&
            expectedDirection.isNotBlank() && direction == expectedDirection &&
            componentCombo.isNotBlank() &&
            signalLayer == "live" &&
            strategyPolicyId == S4_POLICY_ID &&
            strategyPolicyVersion == S4_POLICY_VERSION &&
            strategyPolicyEpochId.isNotBlank() && executable && !observeOnly &&
            capitalContractVersion == S4_CAPITAL_CONTRACT_VERSION &&
            capitalPolicyId == S4_CAPITAL_POLICY_ID &&
            capitalPolicyVersion == S4_CAPITAL_POLICY_VERSION &&
            capitalPolicyEpochId.isNotBlank() &&
            outcomeSource == "canonical_s4_parent_label" && streakValid &&
            rawMultiplier.isFinite() &&
            rawMultiplier in OrderSizingPolicy.MIN_STAKE_MULTIPLIER..OrderSizingPolicy.MAX_STAKE_MULTIPLIER
        if (!metadataValid)
            return CapitalSnapshotDecision(1.0, false, "invalid_capital_metadata")
        // Receives every snapshot field in the same order as the execution check below.
        val valid = HmacSigner.verifyCapitalSnapshot(
            secret,
            signature,
            eventId,
            strategyId,
            horizon,
            eventTime,
            pred,
            direction,
            componentCombo,
            signalLayer,
            strategyPolicyId,
            strategyPolicyVersion,
            strategyPolicyEpochId,
            executable,
            observeOnly,
            capitalContractVersion,
            capitalPolicyId,
            capitalPolicyVersion,
            capitalPolicyEpochId,
            rawMultiplier,
            streakOutcome,
            streakCount,
            streakLevel,
            stateSequence,
            sourceEventId,
            outcomeSource,
        )
        // An HMAC mismatch stops evaluation, so the execution signature is checked only for
        // snapshots whose HMAC matched.
        if (!valid) {
            return CapitalSnapshotDecision(
                1.0,
                false,
                "capital_snapshot_signature_mismatch",
            )
        }
        // Checks the same fields against the execution signature using the supplied DER public
        // key, given as base64.
        val executionValid = HmacSigner.verifyExecutionSignature(
            executionPublicKeyDerB64,
            executionSignature,
            eventId,
            strategyId,
            horizon,
            eventTime,
            pred,
            direction,
            componentCombo,
            signalLayer,
            strategyPolicyId,
            strategyPolicyVersion,
            strategyPolicyEpochId,
            executable,
            observeOnly,
            capitalContractVersion,
            capitalPolicyId,
            capitalPolicyVersion,
            capitalPolicyEpochId,
            rawMultiplier,
            streakOutcome,
            streakCount,
            streakLevel,
            stateSequence,
            sourceEventId,
            outcomeSource,
        )
        // This is the only path that keeps rawMultiplier and returns verified with an empty error.
        return if (executionValid) CapitalSnapshotDecision(rawMultiplier, true, "")
        else CapitalSnapshotDecision(1.0, false, "execution_signature_mismatch")
    }
}
