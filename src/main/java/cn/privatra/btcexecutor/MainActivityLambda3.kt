package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.DeviceSnapshot

// Forwards the captured arguments, the composer and its flags to MainActivityLambda3_invoke.
class MainActivityLambda3(
    val modifier: Modifier,
    val settings: AppSettings,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val snapshot: DeviceSnapshot,
    val onNumberChange: (Double) -> Unit,
    val onTextChange: (String) -> Unit,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val seventhAction: () -> Unit,
    val eighthAction: () -> Unit,
    val ninthAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Same order as the MainActivityLambda3_invoke parameters; its nine actions and two flags are
     * positional and same-typed, so reordering compiles yet misroutes callbacks. Changed and
     * changed1 come from creation time; composer and changedFlags come from this call.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda3_invoke(
        modifier,
        settings,
        firstFlag,
        secondFlag,
        snapshot,
        onNumberChange,
        onTextChange,
        firstAction,
        secondAction,
        thirdAction,
        fourthAction,
        fifthAction,
        sixthAction,
        seventhAction,
        eighthAction,
        ninthAction,
        changed,
        changed1,
        composer,
        changedFlags,
    )
}
