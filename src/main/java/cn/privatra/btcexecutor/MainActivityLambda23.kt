/*
 * Captures a modifier, text, settings, a device snapshot and two flags, and on invocation hands
 * them with the composer and change flags to MainActivityLambda23_invoke.
 */
package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.DeviceSnapshot

// Forwards the captured arguments, the composer and its flags to MainActivityLambda23_invoke.
class MainActivityLambda23(
    val modifier: Modifier,
    val text: String,
    val settings: AppSettings,
    val busy: Boolean,
    val snapshot: DeviceSnapshot,
    val signedIn: Boolean,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * busy and signedIn are both Boolean, so swapping them still compiles.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda23_invoke(
        modifier,
        text,
        settings,
        busy,
        snapshot,
        signedIn,
        changed,
        composer,
        changedFlags,
    )
}
