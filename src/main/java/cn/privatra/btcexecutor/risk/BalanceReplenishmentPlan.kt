/*
 * Result of a replenishment check: whether to transfer, how much USDT, and a reason code.
 */
package cn.privatra.btcexecutor.risk

data class BalanceReplenishmentPlan(
    val shouldTransfer: Boolean,
    val amountUsdt: Double,
    val reason: String,
)
