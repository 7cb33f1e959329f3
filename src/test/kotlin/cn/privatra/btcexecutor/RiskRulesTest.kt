/*
 * Plain JVM tests, with no Robolectric, for order sizing per horizon, the plan that tops a balance
 * up to a floor, and the process-wide UiActionGate. The gate is a singleton, so the test releases
 * every owner it takes.
 */
package cn.privatra.btcexecutor

import cn.privatra.btcexecutor.risk.BalanceReplenishmentPlan
import cn.privatra.btcexecutor.risk.BalanceReplenishmentPlanner
import cn.privatra.btcexecutor.risk.OrderSizingPolicy
import cn.privatra.btcexecutor.service.UiActionGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RiskRulesTest {
    @Test
    fun fractionFollowsTheHorizonLaneAndIsClamped() {
        val server = mapOf("weekly" to 0.05)
        // "30m" takes the first local fraction and "1 H" normalises to the 1h lane and takes the
        // second. A horizon the server lists takes the server value, and any result is capped at
        // 0.2, as 0.9 is for "2d".
        assertEquals(0.1, OrderSizingPolicy.fractionForHorizon("30m", 0.1, 0.15, server), 0.0)
        assertEquals(0.15, OrderSizingPolicy.fractionForHorizon("1 H", 0.1, 0.15, server), 0.0)
        assertEquals(0.05, OrderSizingPolicy.fractionForHorizon("weekly", 0.1, 0.15, server), 0.0)
        assertEquals(0.2, OrderSizingPolicy.fractionForHorizon("2d", 0.1, 0.9, server), 0.0)
        // The fraction is multiplied by the stake multiplier: 0.12 × 1.4641 ≈ 0.1757. A multiplier
        // of 1.5 or NaN is ignored and the base is kept. A base of 0.5 is capped to 0.2 before
        // multiplying, giving 0.29282.
        assertEquals(0.12 * 1.4641, OrderSizingPolicy.effectiveFraction(0.12, 1.4641), 1e-12)
        assertEquals(0.12, OrderSizingPolicy.effectiveFraction(0.12, 1.5), 1e-12)
        assertEquals(0.12, OrderSizingPolicy.effectiveFraction(0.12, Double.NaN), 1e-12)
        assertEquals(0.2 * 1.4641, OrderSizingPolicy.effectiveFraction(0.5, 1.4641), 1e-12)
    }

    @Test
    fun replenishmentTopsUpToTheFloor() {
        // A shortfall of 100 − 97.123 = 2.877 becomes 2.88.
        assertEquals(BalanceReplenishmentPlan(true, 2.88, "replenish_spot_to_um"), BalanceReplenishmentPlanner.build(97.123, 100.0, 1.0))
        // A shortfall of 0.5 is raised to 5.0 when the third argument is left at its default.
        assertEquals(5.0, BalanceReplenishmentPlanner.build(999.5, 1000.0).amountUsdt, 0.0)
        assertEquals("at_or_above_replenishment_floor", BalanceReplenishmentPlanner.build(1000.0, 1000.0).reason)
        assertEquals("balance_unreadable", BalanceReplenishmentPlanner.build(null, 1000.0).reason)
        assertEquals("balance_invalid", BalanceReplenishmentPlanner.build(-1.0, 1000.0).reason)
        assertEquals("floor_invalid", BalanceReplenishmentPlanner.build(5.0, Double.NaN).reason)
    }

    @Test
    fun theGateHasOneOwnerAndABlankOwnerGoesStale() {
        assertTrue(UiActionGate.tryAcquire("a"))
        assertFalse(UiActionGate.tryAcquire("b"))
        // While "a" holds the gate, tryWith for "b" does not run its block. It returns what the
        // busy callback makes of the holder's name.
        assertEquals("a", UiActionGate.tryWith("b", { it }) { "ran" })
        // A release by someone who is not the owner leaves the gate held.
        UiActionGate.release("b")
        assertTrue(UiActionGate.isBusy())
        UiActionGate.release("a")
        assertEquals("ran", UiActionGate.tryWith("b", { it }) { "ran" })
        assertFalse(UiActionGate.isBusy())
        // A blank owner still takes the gate and blocks others, but only for about two seconds,
        // after which "c" can take it over.
        assertTrue(UiActionGate.tryAcquire(""))
        assertFalse(UiActionGate.tryAcquire("c"))
        Thread.sleep(2_050)
        assertTrue(UiActionGate.tryAcquire("c"))
        UiActionGate.release("c")
    }
}
