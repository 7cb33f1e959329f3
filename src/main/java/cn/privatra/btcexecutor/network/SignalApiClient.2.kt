package cn.privatra.btcexecutor.network

import org.json.JSONObject

/**
 * This mutates the receiver, and on a key clash the value from other overwrites the existing one.
 */
private fun JSONObject.merge(other: JSONObject): JSONObject {
    val keys = other.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, other.get(key))
    }
    return this
}

private fun JSONObject.requiredString(key: String): String {
    // The type check is needed because getString would otherwise turn a number or boolean into its
    // text form instead of rejecting it.
    if (!has(key) || isNull(key) || get(key) !is String) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return getString(key)
}

// The key must be present; an explicit null maps to an empty string.
private fun JSONObject.nullableString(key: String): String {
    if (!has(key)) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    if (isNull(key)) {
        return ""
    }
    if (get(key) !is String) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return getString(key)
}

// A missing or null key maps to an empty string.
private fun JSONObject.optionalString(key: String): String {
    if (has(key) && !isNull(key)) {
        if (get(key) !is String) {
            throw IllegalArgumentException("invalid_signal_schema:$key")
        }
        return getString(key)
    }
    return ""
}

// Accepts only integral JSON numbers that fit into an Int.
private fun JSONObject.requiredInt(key: String): Int {
    if (!has(key) || isNull(key)) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    val value = get(key)
    // Only integer JSON types are accepted, so a fractional value such as 2.5 is rejected rather
    // than truncated.
    val longValue = when (value) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    // A Long such as 3000000000 lies outside the Int range and is rejected instead of wrapping
    // around on toInt.
    if (longValue !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return longValue.toInt()
}

private fun JSONObject.requiredDouble(key: String): Double {
    // Any Number is accepted, including integral values such as 5, which become 5.0.
    if (!has(key) || isNull(key) || get(key) !is Number) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return (get(key) as Number).toDouble()
}

private fun JSONObject.requiredBoolean(key: String): Boolean {
    // Without this check, getBoolean would also accept the strings "true" and "false".
    if (!has(key) || isNull(key) || get(key) !is Boolean) {
        throw IllegalArgumentException("invalid_signal_schema:$key")
    }
    return getBoolean(key)
}
