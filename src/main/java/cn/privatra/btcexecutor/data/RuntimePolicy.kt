/*
 * Immutable runtime settings: poll interval and stale-rejection age in seconds, a prepare switch,
 * order fractions by key, nested risk limits and a kill switch, all defaulted.
 */
package cn.privatra.btcexecutor.data

data class RuntimePolicy(
    val pollSeconds: Double = 0.2,
    val staleRejectSeconds: Double = 120.0,
    val prepareEnabled: Boolean = false,
    val orderFractions: Map<String, Double> = mapOf(
        "" to DEFAULT_ORDER_FRACTION,
        "" to DEFAULT_ORDER_FRACTION,
    ),
    val limits: RiskLimits = RiskLimits(),
    val killSwitch: Boolean = false,
)
