/*
 * File-private, immutable row of already-formatted text fields for one trade record.
 */
package cn.privatra.btcexecutor

private data class LocalTradeRow(
    val timeCn: String,
    val recordType: String,
    val horizon: String,
    val direction: String,
    val pnlText: String,
    val detail: String,
)
