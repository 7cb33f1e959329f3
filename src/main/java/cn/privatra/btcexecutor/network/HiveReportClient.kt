/*
 * Builds the JSON body for reporting a live signal, copying its event identity, direction, stake
 * multiplier, capital policy and streak state, and the snapshot verification result.
 */
package cn.privatra.btcexecutor.network

import cn.privatra.btcexecutor.data.LiveSignal
import org.json.JSONObject

/**
 * Each key repeats its property name. The chain works because JSONObject.put returns the same
 * object, so the last put yields the finished payload.
 */
private fun LiveSignal.toReportJson(): JSONObject =
    JSONObject()
        .put("eventId", eventId)
        .put("strategyId", strategyId)
        .put("horizon", horizon)
        .put("eventTime", eventTime)
        .put("direction", direction)
        .put("componentCombo", componentCombo)
        .put("signalFingerprint", signalFingerprint)
        .put("stakeMultiplier", stakeMultiplier)
        .put("capitalPolicyId", capitalPolicyId)
        .put("capitalPolicyVersion", capitalPolicyVersion)
        .put("capitalPolicyEpochId", capitalPolicyEpochId)
        .put("stakeStreakOutcome", stakeStreakOutcome)
        .put("stakeStreakCount", stakeStreakCount)
        .put("stakeStreakLevel", stakeStreakLevel)
        .put("stakeStateSequence", stakeStateSequence)
        .put("stakeStateSourceEventId", stakeStateSourceEventId)
        .put("stakeOutcomeSource", stakeOutcomeSource)
        .put("capitalSnapshotVerified", capitalSnapshotVerified)
        .put("capitalSnapshotError", capitalSnapshotError)
