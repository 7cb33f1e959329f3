/*
 * Immutable holder pairing an account's email and name with its token.
 */
package cn.privatra.btcexecutor.data

data class HiveAuthSession(
    val email: String,
    val name: String,
    val token: String,
)
