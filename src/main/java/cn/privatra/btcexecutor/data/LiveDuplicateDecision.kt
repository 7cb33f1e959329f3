/*
 * Result of a duplicate check: a block flag, a reason, and retry permission, false by default.
 */
package cn.privatra.btcexecutor.data

data class LiveDuplicateDecision(
    val block: Boolean,
    val reason: String,
    val allowRetry: Boolean = false,
)
