/*
 * Runs SignalApiClient against a SignalServerStub on its local base URL. Requests are signed with
 * StandIns.SECRET unless a test builds a client with another secret. The tests cover policy
 * bounds, register and heartbeat bodies, the pending probe, the claim, ack and reject round trip,
 * and refusal of a wrongly signed client. Each test gets a new server, which @After closes.
 */
package cn.privatra.btcexecutor

import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.ClaimDecision
import cn.privatra.btcexecutor.data.PendingProbe
import cn.privatra.btcexecutor.network.SignalApiClient
import cn.privatra.btcexecutor.stubs.SignalServerStub
import cn.privatra.btcexecutor.stubs.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalApiClientTest {
    private val server = SignalServerStub(StandIns.SECRET)
    private val client = client(StandIns.SECRET)

    /**
     * The device id "dev-1" given here is the one the server sees in heartbeats.
     */
    private fun client(secret: String) = SignalApiClient(AppSettings(apiBaseUrl = server.baseUrl, apiSecret = secret), "dev-1")

    private fun signal(id: String) = JSONObject().put("event_id", id).put("strategy_id", "30m_refined_union_bb1h_all_bb30m_non_us")
        .put("horizon", "30m").put("event_time", "2026-07-23T10:00:00Z").put("pred", 0).put("direction", "sell")
        .put("component_combo", "bb1h").put("executable", false).put("observe_only", true)

    @After
    fun stop() = server.close()

    @Test
    fun policyIsReadAsServedWithinBounds() {
        // The served values are partly out of range. poll_seconds 9 comes back as 5 and
        // max_single_order_usdt 900 as 250, while the in-range values are kept. kill_switch is
        // read from the nested android object.
        server.policy = JSONObject().put("poll_seconds", 9).put("stale_reject_seconds", 60).put("prepare_enabled", true)
            .put("limits", JSONObject().put("max_single_order_usdt", 900).put("min_order_usdt", 10).put("max_orders", 3))
            .put("android", JSONObject().put("kill_switch", true))
        val policy = client.policy()
        assertEquals(5.0, policy.pollSeconds, 0.0)
        assertEquals(60.0, policy.staleRejectSeconds, 0.0)
        assertTrue(policy.prepareEnabled && policy.killSwitch)
        assertEquals(250.0, policy.limits.maxSingleOrderUsdt, 0.0)
        assertEquals(10.0, policy.limits.minOrderUsdt, 0.0)
        assertEquals(3, policy.limits.maxOrders)
    }

    @Test
    fun registerAndHeartbeatReachTheServer() {
        assertEquals("registered", client.register("phone-a").getString("status"))
        assertEquals("phone-a", server.registered.single().getString("device_alias"))
        client.heartbeat(JSONObject().put("status", "online"))
        assertEquals("dev-1", server.heartbeats.single().getString("device_id"))
    }

    @Test
    fun aSignalIsClaimedOnceThenAcknowledged() {
        // An empty queue gives EmptyVerified, which is distinct from the Unknown that a failed
        // probe gives.
        assertTrue(client.pendingProbeFast() is PendingProbe.EmptyVerified)
        server.pending["e1"] = signal("e1")
        server.pending["e2"] = signal("e2")
        val probe = client.pendingProbeFast() as PendingProbe.Present
        assertEquals(setOf("e1", "e2"), probe.signals.map { it.eventId }.toSet())
        // Sorting by event id makes first e1 and second e2, whatever order the server lists them
        // in.
        val (first, second) = client.pending().sortedBy { it.eventId }
        assertEquals("claimed", client.claim(first).getString("status"))
        // The second claim of e1 gets a 409. claimBestEffort turns that into Rejected with the
        // status in its reason instead of throwing.
        assertEquals("claim_http_409", (client.claimBestEffort(first) as ClaimDecision.Rejected).reason)
        client.ackDevice(first, JSONObject().put("executed_notional", 5.0))
        client.rejectDevice(second, "event_page_not_ready")
        assertEquals(5.0, server.acks.single().getDouble("executed_notional"), 0.0)
        // The reason passed to rejectDevice reaches the server as failure_class.
        assertEquals("event_page_not_ready", server.rejects.single().getString("failure_class"))
        // Once one signal is acknowledged and the other rejected, the probe is empty again.
        assertTrue(client.pendingProbeFast() is PendingProbe.EmptyVerified)
    }

    @Test
    fun aRequestSignedWithAnotherSecretIsRefused() {
        val stranger = client("another-secret")
        // A 401 makes health() throw IllegalStateException, while pendingProbeFast reports it as
        // Unknown with pending_http_401 instead of throwing.
        assertTrue(assertThrows(IllegalStateException::class.java) { stranger.health() }.message!!.startsWith("HTTP 401"))
        assertEquals("pending_http_401", (stranger.pendingProbeFast() as PendingProbe.Unknown).reason)
    }
}
