/*
 * Present carries the signals the server returned, and EmptyVerified records a confirmed empty
 * answer. Unknown carries the reason no answer could be established. Each of the three states may
 * also carry a measured latency.
 */
package cn.privatra.btcexecutor.data

/** 服务端 pending 查询的三态结果。 */
sealed class PendingProbe {
    data class Present(
        val signals: List<LiveSignal>,
        val serverTime: String = "",
        val latencyMs: Long? = null,
    ) : PendingProbe()

    data class EmptyVerified(
        val serverTime: String = "",
        val latencyMs: Long? = null,
    ) : PendingProbe()

    data class Unknown(
        val reason: String,
        val detail: String = "",
        val latencyMs: Long? = null,
    ) : PendingProbe()
}
