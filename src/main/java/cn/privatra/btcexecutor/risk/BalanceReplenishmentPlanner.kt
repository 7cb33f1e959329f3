/*
 * Decides whether a USDT balance below a floor needs topping up. It returns a plan with a reason
 * code, and unreadable or invalid inputs give no transfer.
 */
package cn.privatra.btcexecutor.risk

object BalanceReplenishmentPlanner {
    fun build(
        currentBalanceUsdt: Double?,
        floorUsdt: Double,
        minTransferUsdt: Double = 5.0,
    ): BalanceReplenishmentPlan {
        if (currentBalanceUsdt == null) {
            return BalanceReplenishmentPlan(false, 0.0, "balance_unreadable")
        }
        // Invalid balances are rejected before any comparison, because a NaN compared with the
        // floor is always false.
        if (currentBalanceUsdt.isInfinite() ||
            currentBalanceUsdt.isNaN() || currentBalanceUsdt < 0.0
        ) return BalanceReplenishmentPlan(false, 0.0, "balance_invalid")
        if (floorUsdt.isInfinite() || floorUsdt.isNaN() || floorUsdt <= 0.0) {
            return BalanceReplenishmentPlan(false, 0.0, "floor_invalid")
        }
        if (currentBalanceUsdt >= floorUsdt) {
            return BalanceReplenishmentPlan(
                false,
                0.0,
                "at_or_above_replenishment_floor",
            )
        }
        // The deficit is rounded up to the cent, then raised to minTransferUsdt. With floor 100
        // and balance 92.345, 7.655 becomes 765.5, then 766, then 7.66. With balance 97.5 the
        // deficit is 2.5, so the plan uses 5.0.
        val rawDeficit = kotlin.math.ceil((floorUsdt - currentBalanceUsdt) * 100.0) / 100.0
        val amount = maxOf(rawDeficit, minTransferUsdt)
        return BalanceReplenishmentPlan(true, amount, "replenish_spot_to_um")
    }
}
