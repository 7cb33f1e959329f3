/*
 * Outcome of one GUI action; dryRun defaults to true, amount to 0.0.
 */
package cn.privatra.btcexecutor.data

import org.json.JSONObject

data class GuiActionResult(
    val ok: Boolean,
    val detail: String,
    val firstClickAt: String? = null,
    val confirmClickAt: String? = null,
    val amount: Double = 0.0,
    val dryRun: Boolean = true,
    val diagnostics: JSONObject = JSONObject(),
)
