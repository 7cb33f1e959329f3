// The host's part of a run on this machine, for the launcher and the tests: registers the
// AndroidKeyStore stand-in, starts the sign-in stand-in with one account and a signal server
// stand-in, and points the app's apiBaseUrl and api secret at that server.
package cn.privatra.btcexecutor.stubs

import android.content.Context
import cn.privatra.btcexecutor.data.SettingsRepository

object StandIns {
    const val SECRET = "stand-in-shared-secret"
    const val EMAIL = "trader@mail.example"
    const val PASSWORD = "correct horse"
    const val NAME = "Trader"

    fun start(context: Context): SignalServerStub {
        AndroidKeyStoreStub.register()
        HiveAuthStub.start()
        HiveAuthStub.addAccount(EMAIL, PASSWORD, NAME)
        val server = SignalServerStub(SECRET)
        val repository = SettingsRepository(context)
        repository.save(repository.load().copy(apiBaseUrl = server.baseUrl, apiSecret = SECRET))
        return server
    }
}
