/*
 * Closed set of claim outcomes, so a when expression over ClaimDecision can cover all three cases
 * without an else branch.
 */
package cn.privatra.btcexecutor.data

import org.json.JSONObject

sealed class ClaimDecision {

    /** 认领成功：可执行。 */
    data class Claimed(val response: JSONObject) : ClaimDecision()

    /** 认领被拒绝。 */
    data class Rejected(val reason: String, val response: JSONObject) : ClaimDecision()

    /** 认领结果未知，继续执行。 */
    data class UnknownProceed(val reason: String, val detail: String = "") : ClaimDecision()
}
