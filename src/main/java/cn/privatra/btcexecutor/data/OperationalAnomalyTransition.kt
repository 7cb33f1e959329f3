/*
 * Immutable record of an anomaly code becoming active or clearing, returned by
 * OperationalAnomalyTracker.observe.
 */
package cn.privatra.btcexecutor.data

import org.json.JSONObject

data class OperationalAnomalyTransition(
    val code: String,
    val active: Boolean,
    val message: String,
    val firstSeenAt: String,
    val observedAt: String,
    val context: JSONObject,
)
