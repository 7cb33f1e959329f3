/*
 * Captures settings, flags, a device snapshot and callbacks for actions like registration,
 * heartbeat, outbox flushing and arming, then forwards them with the composer and change flags to
 * MainActivityLambda3_invoke.
 */
package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.DeviceSnapshot

// Forwards the captured arguments, the composer and its flags to MainActivityLambda3_invoke.
class MainActivityLambda3(
    val modifier: Modifier,
    val settings: AppSettings,
    val busy: Boolean,
    val checksOk: Boolean,
    val snapshot: DeviceSnapshot,
    val onFractionChange: (Double) -> Unit,
    val onApiBaseUrlChange: (String) -> Unit,
    val register: () -> Unit,
    val heartbeat: () -> Unit,
    val policy: () -> Unit,
    val pendingProbe: () -> Unit,
    val flushOutbox: () -> Unit,
    val arm: () -> Unit,
    val disarm: () -> Unit,
    val toggleDryRun: () -> Unit,
    val toggleLock: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Nine callbacks share () -> Unit, so a misordered argument compiles and silently triggers the
     * wrong action; changed and changed1 precede the composer and changedFlags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda3_invoke(
        modifier,
        settings,
        busy,
        checksOk,
        snapshot,
        onFractionChange,
        onApiBaseUrlChange,
        register,
        heartbeat,
        policy,
        pendingProbe,
        flushOutbox,
        arm,
        disarm,
        toggleDryRun,
        toggleLock,
        changed,
        changed1,
        composer,
        changedFlags,
    )
}
