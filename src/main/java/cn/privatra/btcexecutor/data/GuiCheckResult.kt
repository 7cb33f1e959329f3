/*
 * Outcome of one check, with an empty JSONObject as default value.
 */
package cn.privatra.btcexecutor.data

import org.json.JSONObject

data class GuiCheckResult(
    val ok: Boolean,
    val detail: String,
    val value: JSONObject = JSONObject(),
)
