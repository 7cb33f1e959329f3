/*
 * Immutable record bundling an id, type, channel, method, path, JSON payload, idempotency key and
 * attempt count.
 */
package cn.privatra.btcexecutor.data

import org.json.JSONObject

data class OutboxItem(
    val id: String,
    val type: String,
    val channel: String,
    val method: String,
    val path: String,
    val payload: JSONObject,
    val idempotencyKey: String,
    val attemptCount: Int,
)
