/*
 * Immutable result holding an allowed flag, order values, target notional, remaining capacity and
 * reason.
 */
package cn.privatra.btcexecutor.data

data class OrderPlan(
    val allowed: Boolean,
    val orders: List<Double>,
    val targetNotional: Double,
    val remainingCapacity: Double,
    val reason: String = "",
)
