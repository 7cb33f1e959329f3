/*
 * Carries the HTTP status code along with the message when an account-status request fails.
 */
package cn.privatra.btcexecutor.network

class HiveAccountStatusException(val code: Int, message: String) : IllegalStateException(message)
