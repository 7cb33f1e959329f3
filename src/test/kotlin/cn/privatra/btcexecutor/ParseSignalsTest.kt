/*
 * Checks SignalApiClient.parseSignals on hand-built pending envelopes. The first test uses one
 * observe-only signal and one executable signal that carries policy, capital and stake fields and
 * a capital snapshot HMAC keyed with the client's secret "s". The second test sends a set of
 * envelopes that each break one schema rule and must be refused with a specific message.
 */
package cn.privatra.btcexecutor

import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.network.SignalApiClient
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseSignalsTest {
    private val client = SignalApiClient(AppSettings(apiSecret = "s"), "dev")

    /**
     * A minimal observe-only item. It has no policy or capital fields, and those parse as empty
     * strings.
     */
    private fun observeOnly() = JSONObject().put("event_id", "e1").put("strategy_id", "1h_primary_kdj1h_bb30m_union")
        .put("horizon", "1h").put("event_time", "2026-07-23T10:00:00Z").put("pred", 1).put("direction", "buy")
        .put("component_combo", "kdj1h").put("executable", false).put("observe_only", true)

    private fun executable(): JSONObject {
        // Makes the item executable and adds the layer, policy, capital and stake fields.
        // stake_state_source_event_id is present but JSON null.
        val item = observeOnly().put("event_id", "e2").put("executable", true).put("observe_only", false)
            .put("signal_layer", "live").put("policy_id", "S4_s2_1h_plus_current_30m_base").put("policy_version", "s4_v1_20260723")
            .put("policy_epoch_id", "p1").put("capital_contract_version", 2).put("capital_policy_id", "s4_streak_0p8x4_1p1x4")
            .put("capital_policy_version", "capital_v1_20260723").put("capital_policy_epoch_id", "c1").put("stake_multiplier", 1.0)
            .put("stake_streak_outcome", "none").put("stake_streak_count", 0).put("stake_streak_level", 0)
            .put("stake_state_sequence", 0).put("stake_state_source_event_id", JSONObject.NULL)
            .put("stake_outcome_source", "canonical_s4_parent_label").put("execution_signature_alg", "")
            .put("execution_signature_v2", "MEUCIQ==")
        // The signed text is the field values in a fixed order, joined by newlines. Kotlin renders
        // 1.0 as "1.0" and true as "true", and the null source id is written as an empty line.
        // Changing the order or formatting here would turn the snapshot match that the first test
        // relies on into a different error.
        val text = listOf<Any>("e2", "1h_primary_kdj1h_bb30m_union", "1h", "2026-07-23T10:00:00Z", 1, "buy", "kdj1h", "live",
            "S4_s2_1h_plus_current_30m_base", "s4_v1_20260723", "p1", true, false, 2, "s4_streak_0p8x4_1p1x4",
            "capital_v1_20260723", "c1", 1.0, "none", 0, 0, 0, "", "canonical_s4_parent_label").joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s".toByteArray(), "HmacSHA256")) }
        // For a negative Byte, %02x formats the unsigned value, so each byte gives exactly two
        // lower-case hex digits and the result is 64 characters long.
        return item.put("capital_snapshot_signature", mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) })
    }

    /**
     * count is set from the number of items, so a valid envelope never trips count_mismatch.
     */
    private fun envelope(vararg items: JSONObject) =
        JSONObject().put("status", "").put("count", items.size).put("signals", JSONArray(items.toList()))

    @Test
    fun aValidEnvelopeParsesEachSignal() {
        val (watch, live) = client.parseSignals(envelope(observeOnly(), executable()))
        // The fingerprint joins event id, strategy, horizon, direction and component combo with
        // "|".
        assertEquals("e1|1h_primary_kdj1h_bb30m_union|1h|buy|kdj1h", watch.signalFingerprint)
        assertEquals("", watch.capitalPolicyId)
        assertEquals("c1", live.capitalPolicyEpochId)
        // The snapshot HMAC holds; only the server's execution key can sign the rest.
        assertFalse(live.capitalSnapshotVerified)
        assertEquals("execution_signature_mismatch", live.capitalSnapshotError)
        assertEquals(1.0, live.stakeMultiplier, 0.0)
    }

    @Test
    fun schemaErrorsAreRefused() {
        // Returns the IllegalArgumentException message. Each payload below breaks exactly one
        // rule.
        fun refused(payload: JSONObject) = assertThrows(IllegalArgumentException::class.java) { client.parseSignals(payload) }.message
        assertEquals("invalid_pending_envelope:status", refused(envelope().put("status", "ok")))
        assertEquals("invalid_pending_envelope:count_mismatch", refused(envelope(observeOnly()).put("count", 2)))
        // count must be a JSON number; the text "0" is refused even though it matches the number
        // of signals.
        assertEquals("invalid_pending_envelope:count", refused(envelope().put("count", "0")))
        assertEquals("invalid_signal_schema:pred", refused(envelope(observeOnly().put("pred", 1.5))))
        // pred must be a whole number in Int range. Both 1.5 and 3,000,000,000 (above
        // 2,147,483,647) are refused.
        assertEquals("invalid_signal_schema:pred", refused(envelope(observeOnly().put("pred", 3_000_000_000L))))
        // executable must be a JSON boolean, not the string "false".
        assertEquals("invalid_signal_schema:executable", refused(envelope(observeOnly().put("executable", "false"))))
        assertEquals("invalid_signal_schema:direction", refused(envelope(observeOnly().put("direction", 1))))
        assertEquals("invalid_signal_schema:signal_layer", refused(envelope(executable().apply { remove("signal_layer") })))
        // An unknown algorithm name such as "x" is refused.
        assertEquals("invalid_signal_schema:execution_signature_alg", refused(envelope(executable().put("execution_signature_alg", "x"))))
        // The key must exist on executable items, even though its value may be JSON null.
        assertEquals("invalid_signal_schema:stake_state_source_event_id", refused(envelope(executable().apply { remove("stake_state_source_event_id") })))
    }
}
