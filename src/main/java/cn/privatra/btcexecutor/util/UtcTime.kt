package cn.privatra.btcexecutor.util

import java.time.Instant

/** The current UTC instant as ISO-8601 text, readable by Instant.parse. */
fun utcNowIso(): String = Instant.now().toString()
