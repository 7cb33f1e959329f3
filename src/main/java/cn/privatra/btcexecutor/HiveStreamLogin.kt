/*
 * Performs a blocking sign-in and wraps any thrown exception in a failed Result instead of letting
 * it propagate.
 */
package cn.privatra.btcexecutor

import cn.privatra.btcexecutor.data.HiveAuthSession
import cn.privatra.btcexecutor.network.HiveAuthClient

// Blocking login; only the password is trimmed.
internal fun hiveStreamLogin(email: String, password: String): Result<HiveAuthSession> {
    return runCatching {
        HiveAuthClient("https://auth-server.example").login(email, password.trim())
    }
}
