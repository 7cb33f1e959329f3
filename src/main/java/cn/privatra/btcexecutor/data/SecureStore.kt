/*
 * Encrypts string values with an AES-GCM key held in the Android keystore and keeps them in a
 * private SharedPreferences file. Each value is stored as two Base64 entries, its IV and its
 * ciphertext, both named from the caller's key: put writes both, get needs both to decrypt, and
 * remove drops both. secretKey supplies one shared key to put and get and creates it under the
 * fixed alias on first use, so get can only succeed after a put.
 */
package cn.privatra.btcexecutor.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("btc_executor_secure", Context.MODE_PRIVATE)
    private val alias = "btc_executor_secret_key"

    fun put(key: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates a fresh random one on each call; a keystore
        // key built as in secretKey does not accept a caller-chosen IV for encryption.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        prefs.edit()
            .putString(key + "", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("$key.data", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .apply()
    }

    fun get(key: String): String? {
        val iv = prefs.getString(key + "", null) ?: return null
        val data = prefs.getString("$key.data", null) ?: return null
        // Any failure, such as a replaced keystore key or altered stored data, makes get return
        // null instead of throwing.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
            )
            String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrNull()
    }

    fun remove(key: String) {
        prefs.edit().remove(key + "").remove("$key.data").apply()
    }

    /**
     * Reuses the existing keystore entry under the alias; only when none exists does it generate a
     * new AES key there.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }
}
