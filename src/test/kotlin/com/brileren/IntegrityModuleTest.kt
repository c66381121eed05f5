package com.brileren

import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class IntegrityModuleTest {
    private val integrity = module<IntegrityModule>()

    private fun check() = RecordingPromise().also { integrity.check(it) }.value as ReadableMap

    private fun signature() = RecordingPromise().also { integrity.getSignatureSha256(it) }.value

    private fun environment() = RecordingPromise().also { integrity.checkEnvironment(it) }.value as ReadableMap

    @Test
    fun withoutSigningInfoThereIsNoSignatureAndTheCheckFails() {
        assertNull(signature())
        val result = check()
        assertEquals(false, result.getBoolean("valid"))
        assertNull(result.getString("actual"))
        assertEquals(IntegrityModule.EXPECTED_SHA256, result.getString("expected"))
    }

    @Test
    fun anotherCertificateIsHashedButNotValid() {
        val cert = byteArrayOf(0x30, 0x0a, -1, 0x42)
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(cert)))
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.getInternalMutablePackageInfo("com.brileren").signingInfo = signingInfo

        val expected = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
        assertEquals(expected, signature())
        val result = check()
        assertEquals(expected, result.getString("actual"))
        assertEquals(false, result.getBoolean("valid"))
    }

    @Test
    fun aCleanEnvironmentIsOk() {
        val report = environment()
        assertEquals(false, report.getBoolean("risky"))
        assertEquals("ok", report.getString("reason"))
    }

    @Test
    fun testKeysAndAnEmulatorFingerprintAreNamedInTheReason() {
        ShadowBuild.setTags("release-keys,test-keys")
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP/1:userdebug/test-keys")
        val report = environment()

        assertEquals(true, report.getBoolean("risky"))
        assertEquals(true, report.getBoolean("emulator"))
        assertEquals("test-keys", report.getString("rootHit"))
        assertTrue(report.getString("reason")!!.contains("疑似模拟器"))
        assertTrue(report.getString("reason")!!.contains("test-keys"))
    }
}
