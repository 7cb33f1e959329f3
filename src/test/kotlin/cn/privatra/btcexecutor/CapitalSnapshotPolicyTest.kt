package cn.privatra.btcexecutor

import cn.privatra.btcexecutor.risk.CapitalSnapshotDecision
import cn.privatra.btcexecutor.risk.CapitalSnapshotPolicy
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test

class CapitalSnapshotPolicyTest {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)

    // The snapshot fields in evaluate's order: a two-loss streak (0.8^2).
    private val fields = listOf<Any>(
        "evt-1", "1h_primary_kdj1h_bb30m_union", "1h", "2026-07-23T10:00:00Z", 1, "buy", "kdj1h+bb30m", "live",
        "S4_s2_1h_plus_current_30m_base", "s4_v1_20260723", "epoch-7", true, false, 2, "s4_streak_0p8x4_1p1x4",
        "capital_v1_20260723", "capital-epoch-3", 0.64, "loss", 2, 2, 5, "evt-0", "canonical_s4_parent_label",
    )

    private fun hmac(secret: String, list: List<Any>) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(list.joinToString("\n").toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun ecdsa(list: List<Any>) = Signature.getInstance("SHA256withECDSA").run {
        initSign(keys.private)
        update(list.joinToString("\n").toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    private fun evaluate(f: List<Any>, signature: String = hmac("s", f), execution: String = ecdsa(f), key: String = publicKey) =
        CapitalSnapshotPolicy.evaluate(
            "s", signature, key, execution, f[0] as String, f[1] as String, f[2] as String, f[3] as String, f[4] as Int,
            f[5] as String, f[6] as String, f[7] as String, f[8] as String, f[9] as String, f[10] as String,
            f[11] as Boolean, f[12] as Boolean, f[13] as Int, f[14] as String, f[15] as String, f[16] as String,
            f[17] as Double, f[18] as String, f[19] as Int, f[20] as Int, f[21] as Int, f[22] as String, f[23] as String,
        )

    private fun with(index: Int, value: Any) = fields.toMutableList().also { it[index] = value }

    @Test
    fun aSignedSnapshotIsAccepted() {
        assertEquals(CapitalSnapshotDecision(0.64, true, ""), evaluate(fields))
    }

    @Test
    fun metadataIsCheckedBeforeSignatures() {
        val invalid = CapitalSnapshotDecision(1.0, false, "invalid_capital_metadata")
        assertEquals(invalid, evaluate(with(5, "sell")))
        assertEquals(invalid, evaluate(with(17, 0.8)))
        assertEquals(invalid, evaluate(with(20, 3)))
        assertEquals(invalid, evaluate(with(2, "10m")))
        assertEquals(CapitalSnapshotDecision(1.0, false, "capital_snapshot_missing"), evaluate(with(14, "")))
    }

    @Test
    fun eachSignatureMustMatchTheFields() {
        assertEquals("capital_snapshot_signature_mismatch", evaluate(fields, signature = hmac("other", fields)).error)
        assertEquals("capital_snapshot_signature_mismatch", evaluate(fields, signature = "zz").error)
        val altered = with(6, "bb30m")
        assertEquals("execution_signature_mismatch", evaluate(fields, execution = ecdsa(altered)).error)
        assertEquals("execution_signature_mismatch", evaluate(fields, key = "not-a-key").error)
        assertEquals("execution_signature_mismatch", evaluate(fields, execution = "%%%").error)
    }
}
