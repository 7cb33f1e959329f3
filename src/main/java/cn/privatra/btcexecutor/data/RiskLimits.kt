/*
 * Bundles USDT notional caps per order, per open position and per signal, a minimum order size and
 * an order-count cap, all with defaults.
 */
package cn.privatra.btcexecutor.data

data class RiskLimits(
    val maxSingleOrderUsdt: Double = 250.0,
    val maxOpenNotionalUsdt: Double = 1250.0,
    val maxSignalNotionalUsdt: Double = 1250.0,
    val minOrderUsdt: Double = 5.0,
    val maxOrders: Int = 5,
)
