package cn.privatra.btcexecutor

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import cn.privatra.btcexecutor.data.SettingsRepository
import cn.privatra.btcexecutor.stubs.HiveAuthStub
import cn.privatra.btcexecutor.stubs.SignalServerStub
import cn.privatra.btcexecutor.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountAndSettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server: SignalServerStub = StandIns.start(context)
    private val repository = SettingsRepository(context)
    private val settings = mutableStateOf(repository.load())
    private val busy = mutableStateOf(true)
    private val dialog = mutableStateOf<UiDialog?>(null)

    @After
    fun stop() = server.close()

    private fun login(password: String) =
        runBlocking { submitHiveStreamLogin(StandIns.EMAIL, " $password ", busy, settings, repository, dialog) }

    @Test
    fun theRightPasswordSignsInAndSaves() {
        login(StandIns.PASSWORD)
        assertEquals("登录成功", dialog.value!!.title)
        assertFalse(busy.value)
        val saved = SettingsRepository(context).load()
        assertEquals(settings.value, saved)
        assertEquals(StandIns.EMAIL, saved.reportUserEmail)
        assertEquals(StandIns.EMAIL, saved.authEmail)
        assertEquals(StandIns.NAME, saved.authName)
        assertTrue(saved.authToken.isNotBlank() && saved.reportEnabled)
    }

    @Test
    fun aWrongPasswordChangesNothing() {
        val before = settings.value
        login("wrong")
        assertEquals("登录失败", dialog.value!!.title)
        assertTrue(dialog.value!!.message.startsWith("账户或密码错误"))
        assertFalse(busy.value)
        assertEquals(before, settings.value)
        assertEquals(before, SettingsRepository(context).load())
    }

    @Test
    fun secretsSurviveANewRepositoryAndABlankTokenRemovesBoth() {
        repository.save(repository.load().copy(authToken = "tok", reportDeviceToken = "dev-tok"))
        val loaded = SettingsRepository(context).load()
        assertEquals(StandIns.SECRET, loaded.apiSecret)
        assertEquals("tok", loaded.authToken)
        assertEquals("dev-tok", loaded.reportDeviceToken)
        repository.save(loaded.copy(authToken = ""))
        val signedOut = SettingsRepository(context).load()
        assertEquals("" to "", signedOut.authToken to signedOut.reportDeviceToken)
    }

    @Test
    fun signingInAsAnotherAccountDropsTheOldDeviceToken() {
        hiveStreamAppSave(repository, settings, settings.value.copy(authEmail = "old@mail.example", authToken = "tok", reportDeviceToken = "dev-tok"))
        login(StandIns.PASSWORD)
        assertEquals("", SettingsRepository(context).load().reportDeviceToken)
        hiveStreamAppSave(repository, settings, settings.value.copy(armed = true))
        assertEquals("", SettingsRepository(context).load().reportDeviceToken)
    }

    @Test
    fun startupChecksPassForASignedInAccountOnlyWithHiddenDefaults() = runBlocking {
        login(StandIns.PASSWORD)
        val hidden = startupChecksWithHiddenDefaults(context, "dev-1", settings)
        assertEquals(listOf("health", "policy", "register", "account"), hidden.outcomes.keys.toList())
        assertTrue(hidden.text, hidden.ok)
        assertEquals("", settings.value.reportBaseUrl)
        val stored = startupChecks(context, "dev-1", settings)
        assertTrue(stored.outcomes.getValue("register").isSuccess)
        assertTrue(stored.outcomes.getValue("account").isFailure)
        HiveAuthStub.revokeTokens()
        val revoked = startupChecksWithHiddenDefaults(context, "dev-1", settings)
        assertFalse(revoked.ok)
        assertEquals("登录已失效", revoked.outcomes.getValue("account").exceptionOrNull()!!.message)
        server.policy.put("android", org.json.JSONObject().put("kill_switch", true))
        assertEquals("kill_switch", startupChecksWithHiddenDefaults(context, "dev-1", settings).outcomes.getValue("policy").exceptionOrNull()!!.message)
    }
}
