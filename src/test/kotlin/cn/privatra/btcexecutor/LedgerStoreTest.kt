package cn.privatra.btcexecutor

import androidx.test.core.app.ApplicationProvider
import cn.privatra.btcexecutor.data.LedgerStore
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerStoreTest {
    private val ledger = LedgerStore(ApplicationProvider.getApplicationContext())

    private fun json(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun eachRecordChainsOverThePreviousHash() {
        val first = ledger.append("execution_started", "e1", "d", json("horizon" to "1h"))
        val second = ledger.append("execution_ack", "e1", "d", json("executed_notional" to 10.0))
        val rows = ledger.recentEvents()
        assertEquals("0".repeat(64), rows.getJSONObject(0).getString("previous_hash"))
        assertEquals(first, rows.getJSONObject(1).getString("previous_hash"))
        val row = rows.getJSONObject(1)
        val canonical = JSONObject().put("record_type", "execution_ack").put("recorded_at", row.getString("recorded_at"))
            .put("payload", row.getJSONObject("payload")).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest("$first\n$canonical".toByteArray())
        assertEquals(digest.joinToString("") { "%02x".format(it) }, second)
    }

    @Test
    fun pendingCountsLiveAcksUntilClosed() {
        ledger.append("execution_ack", "e1", "d", json("executed_notional" to 10.0))
        ledger.append("execution_ack", "e1", "d", json("executed_notional" to 12.0))
        ledger.append("execution_ack", "e2", "d", json("executed_notional" to 5.0, "dry_run" to true))
        ledger.append("execution_ack", "e3", "d", json("executed_notional" to 7.0))
        ledger.append("execution_finalized", "e3", "d", json())
        ledger.append("execution_ack", "e4", "other", json("executed_notional" to 99.0))
        assertEquals(12.0, ledger.pendingNotional("d"), 1e-9)
        assertEquals(1, ledger.pendingEventCount("d"))
    }

    @Test
    fun duplicateGuardAllowsOneRetryAfterAPreSubmitFailure() {
        assertEquals("not_started", ledger.liveDuplicateDecision("e1", "d").reason)
        ledger.append("execution_started", "e1", "d", json())
        assertTrue(ledger.liveDuplicateDecision("e1", "d").block)
        ledger.append("order_attempt", "e1", "d", json("ok" to false, "raw_ok" to false, "detail" to "amount_input_not_found"))
        val retry = ledger.liveDuplicateDecision("e1", "d")
        assertFalse(retry.block)
        assertTrue(retry.allowRetry)
        assertEquals("amount_input_not_found", retry.reason)
        ledger.append("execution_retry_allowed", "e1", "d", json())
        assertTrue(ledger.liveDuplicateDecision("e1", "d").block)
        // A confirm click may have reached the venue: no retry.
        ledger.append("execution_started", "e2", "d", json())
        ledger.append("order_attempt", "e2", "d", json("ok" to false, "raw_ok" to false, "detail" to "event_page_x", "confirm_click_at" to "t"))
        assertTrue(ledger.liveDuplicateDecision("e2", "d").block)
        ledger.append("execution_ack", "e3", "d", json())
        assertEquals("local_duplicate_guard_after_ack", ledger.liveDuplicateDecision("e3", "d").reason)
    }

    @Test
    fun settlementCandidatesFallDueAfterHorizonAndGrace() {
        val eventTime = Instant.parse("2026-01-01T00:00:00Z")
        ledger.append("execution_started", "e1", "d", json("horizon" to "10m", "event_time" to eventTime.toString(), "direction" to "buy"))
        val orders = JSONArray().put(json("amount" to 6.0)).put(json("amount" to 4.0, "ok" to false))
        ledger.append("execution_ack", "e1", "d", json("executed_notional" to 6.0, "orders" to orders, "post_balance" to 94.0))
        ledger.append("execution_started", "e2", "d", json("horizon" to "2h", "event_time" to eventTime.toString()))
        ledger.append("execution_ack", "e2", "d", json("executed_notional" to 6.0))
        val due = eventTime.epochSecond + 600 + 30
        assertTrue(ledger.pendingSettlementCandidates("d", due - 1, 30).isEmpty())
        val candidate = ledger.pendingSettlementCandidates("d", due, 30).single()
        assertEquals("e1", candidate.eventId)
        assertEquals(due, candidate.dueAtEpochSeconds)
        assertEquals(listOf(6.0), candidate.orderAmounts)
        assertEquals(94.0, candidate.postBalance!!, 1e-9)
        assertEquals("binance-event:d:10m:e1", candidate.bundleId)
        ledger.append("manual_closed", "e1", "d", json())
        assertTrue(ledger.openSettlementCandidates("d", due, 30).isEmpty())
    }

    @Test
    fun exportsKeepOldestFirstAndFilterByType() {
        ledger.append("execution_started", "e1", "d", json())
        ledger.append("order_attempt", "e1", "d", json("ok" to true))
        ledger.append("execution_rejected", "e1", "d", json("reason" to "x"))
        val all = ledger.exportJsonl().lines().map { JSONObject(it).getString("record_type") }
        assertEquals(listOf("execution_started", "order_attempt", "execution_rejected"), all)
        assertEquals(listOf("order_attempt", "execution_rejected"), ledger.exportPageProbeJsonl().lines().map { JSONObject(it).getString("record_type") })
        assertEquals(listOf("execution_rejected"), ledger.exportLastFailuresJsonl().lines().map { JSONObject(it).getString("record_type") })
        assertEquals(2, ledger.exportJsonl(limit = 2).lines().size)
    }
}
