/*
 * Describes the running Android device as JSON and builds a short alias string for it. Both take
 * their id from androidDeviceNumber, which prefers ANDROID_ID, then the build serial, then the
 * device name, and finally "unknown". The alias therefore ends with the same id that the JSON
 * carries.
 */
package cn.privatra.btcexecutor.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.util.Locale

fun androidDeviceIdentity(context: Context, status: String): JSONObject {
    // deviceId and deviceNumber both carry this value, and model joins manufacturer and model,
    // falling back to Build.DEVICE when both are blank.
    val androidId = androidDeviceNumber(context)
    return JSONObject()
        .put("deviceId", androidId.ifBlank { "unknown" })
        .put("deviceAlias", defaultDeviceAlias(context))
        .put("deviceNumber", androidId.ifBlank { "unknown" })
        .put("serial", Build.SERIAL ?: "")
        .put("model", listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ").ifBlank { Build.DEVICE })
        .put("product", Build.PRODUCT ?: "")
        .put("brand", Build.BRAND ?: "")
        .put("status", status)
}

fun androidDeviceNumber(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    return androidId.ifBlank { Build.SERIAL.orEmpty().ifBlank { Build.DEVICE.orEmpty() } }.ifBlank { "unknown" }
}

fun defaultDeviceAlias(context: Context): String {
    // Blank build fields are dropped before joining, so no empty segments appear between the
    // dashes.
    val rawModel = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT)
        .filter { it.isNotBlank() }
        .joinToString("-")
    val model = sanitizeAliasPart(rawModel).ifBlank { "android" }
    val lowerRawModel = rawModel.lowercase(Locale.US)
    // Names containing "mumu" or "nemu" collapse to the fixed prefix "mumu" instead of the model
    // text.
    val looksLikeMumu = lowerRawModel.contains("mumu") || lowerRawModel.contains("nemu")
    // Otherwise the model part is capped at 28 characters.
    val modelPart = if (looksLikeMumu) "mumu" else model.take(28).trim(*charArrayOf()).ifBlank { "android" }
    val idPart = sanitizeAliasPart(androidDeviceNumber(context)).ifBlank { "unknown" }
    return "$modelPart-$idPart"
}

/**
 * Lowercasing uses Locale.US, so the result does not depend on the device's language setting.
 */
private fun sanitizeAliasPart(value: String): String =
    value.lowercase(Locale.US)
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
