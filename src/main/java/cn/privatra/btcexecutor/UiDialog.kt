package cn.privatra.btcexecutor

/** A dialog to show: its title and its message. */
internal data class UiDialog(val title: String, val message: String)
