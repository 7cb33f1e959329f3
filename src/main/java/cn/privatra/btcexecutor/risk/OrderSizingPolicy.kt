/*
 * Chooses a base order fraction from a signal horizon and scales it by a stake multiplier. Both
 * the fraction and the product are clamped to fixed caps.
 */
package cn.privatra.btcexecutor.risk

import cn.privatra.btcexecutor.data.MAX_CONFIGURABLE_ORDER_FRACTION
import java.util.Locale

object OrderSizingPolicy {
    /**
     * The bounds equal 0.8^4 and 1.1^4, the extremes of a four-level streak.
     */
    const val MIN_STAKE_MULTIPLIER = 0.4096
    const val MAX_STAKE_MULTIPLIER = 1.4641
    private const val MULTIPLIER_EPSILON = 1e-9

    /**
     * Horizons under 3600 seconds use the fast lane, and longer ones use the slow lane. "30m"
     * (1800 s) is fast and "1h" is slow. serverFractions is consulted only when the horizon does
     * not parse, with slowLaneFraction as the fallback.
     */
    fun fractionForHorizon(
        horizon: String,
        fastLaneFraction: Double,
        slowLaneFraction: Double,
        serverFractions: Map<String, Double>,
    ): Double =
        (
            when (horizonSeconds(horizon)) {
                in Long.MIN_VALUE..3599L -> fastLaneFraction
                in 3600L..Long.MAX_VALUE -> slowLaneFraction
                else -> serverFractions[horizon] ?: slowLaneFraction
            }
            ).coerceIn(0.0, MAX_CONFIGURABLE_ORDER_FRACTION)

    fun effectiveFraction(baseFraction: Double, stakeMultiplier: Double): Double {
        val safeBase = baseFraction.coerceIn(0.0, MAX_CONFIGURABLE_ORDER_FRACTION)
        // A non-finite multiplier, or one outside the bounds by more than epsilon, becomes 1.0
        // rather than being clamped. Values within epsilon of a bound are clamped onto it.
        val safeMultiplier =
            if (!stakeMultiplier.isFinite() ||
                stakeMultiplier !in
                (MIN_STAKE_MULTIPLIER - MULTIPLIER_EPSILON)..(MAX_STAKE_MULTIPLIER + MULTIPLIER_EPSILON)
            ) {
                1.0
            } else {
                stakeMultiplier.coerceIn(MIN_STAKE_MULTIPLIER, MAX_STAKE_MULTIPLIER)
            }
        // Base fraction cap (0.2) times the largest stake multiplier
        val maximumEffectiveFraction = 0.29282
        return (safeBase * safeMultiplier).coerceIn(0.0, maximumEffectiveFraction)
    }

    private fun horizonSeconds(horizon: String): Long? {
        // Accepts digits, optional whitespace and m, h or d after trimming and lowercasing, so "
        // 2H " gives 7200 seconds. toLongOrNull rejects digit strings too large for a Long.
        val match = Regex("""^(\d+)\s*([mhd])$""").matchEntire(horizon.trim().lowercase(Locale.ROOT))
            ?: return null
        val amount = match.groupValues[1].toLongOrNull() ?: return null
        return when (match.groupValues[2]) {
            "m" -> amount * 60L
            "h" -> amount * 3600L
            "d" -> amount * 86_400L
            else -> null
        }
    }
}
