/*
 * Exercises OutboxStore, a persisted queue of outgoing requests keyed by idempotency key. The
 * tests cover duplicate refusal on enqueue, oldest-first due items with attempt counts, backoff
 * after a failure, permanent failures, delivery, summary counts and the masked JSONL export. Each
 * test expects the store to start empty.
 */
package cn.privatra.btcexecutor

import androidx.test.core.app.ApplicationProvider
import cn.privatra.btcexecutor.data.OutboxStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxStoreTest {
    private val outbox = OutboxStore(ApplicationProvider.getApplicationContext())

    @Test
    fun aKeyIsQueuedOnceAndDueItemsComeOldestFirst() {
        assertTrue(outbox.enqueue("ack", "signal", "/a", JSONObject().put("n", 1), "k1"))
        // A repeated key is refused and the first payload is kept, which is why n reads 1 below.
        assertFalse(outbox.enqueue("ack", "signal", "/a", JSONObject().put("n", 2), "k1"))
        // The pause keeps the two enqueue times from tying, so oldest-first order can be observed.
        Thread.sleep(2)
        outbox.enqueue("reject", "signal", "/b", JSONObject(), "k2")
        val due = outbox.due()
        assertEquals(listOf("k1", "k2"), due.map { it.idempotencyKey })
        assertEquals(1, due[0].payload.getInt("n"))
        assertEquals(0, due[0].attemptCount)
    }

    @Test
    fun failuresBackOffAndAPermanentOneIsNeverDueAgain() {
        outbox.enqueue("ack", "signal", "/a", JSONObject(), "k1")
        outbox.enqueue("ack", "signal", "/b", JSONObject(), "k2")
        val (first, second) = outbox.due()
        // before is taken ahead of markFailed. Nothing is due at +999 ms but the 503 item is due
        // at +3,600 ms, so its first retry delay is at most 3.6 s and, since markFailed follows at
        // once, a little over one second at least.
        val before = System.currentTimeMillis()
        outbox.markFailed(first.id, "HTTP 503")
        outbox.markFailed(second.id, "HTTP 400", permanent = true)
        assertTrue(outbox.due(nowMs = before + 999).isEmpty())
        val retried = outbox.due(nowMs = before + 3_600).single()
        assertEquals(first.id, retried.id)
        assertEquals(1, retried.attemptCount)
        // Even at almost the largest time, the permanently failed item stays out of due.
        assertTrue(outbox.due(nowMs = Long.MAX_VALUE - 1).none { it.id == second.id })
        outbox.markDelivered(first.id)
        assertTrue(outbox.due(nowMs = Long.MAX_VALUE - 1).isEmpty())
        val summary = outbox.summary()
        // The permanent failure counts as failed and the delivered one as delivered, while byType
        // counts both acks whatever their status.
        assertEquals(1, summary.getJSONObject("byStatus").getInt("delivered"))
        assertEquals(1, summary.getJSONObject("byStatus").getInt("failed"))
        assertEquals(2, summary.getJSONObject("byType").getInt("ack"))
    }

    @Test
    fun exportMasksSecretsAtAnyDepth() {
        val payload = JSONObject().put("apiKey", "k").put("event", JSONObject().put("auth_token", "t").put("amount", 5))
            .put("orders", org.json.JSONArray().put(JSONObject().put("Password", "p")))
        outbox.enqueue("ack", "signal", "/a", payload, "k1")
        val exported = JSONObject(outbox.exportJsonl()).getJSONObject("payload")
        assertEquals("***", exported.getString("apiKey"))
        assertEquals("***", exported.getJSONObject("event").getString("auth_token"))
        assertEquals(5, exported.getJSONObject("event").getInt("amount"))
        assertEquals("***", exported.getJSONArray("orders").getJSONObject(0).getString("Password"))
    }
}
