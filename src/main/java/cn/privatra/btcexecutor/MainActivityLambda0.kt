package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer

// Forwards the captured arguments, the composer and its flags to MainActivityLambda0_invoke.
class MainActivityLambda0(
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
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
    val tenthAction: () -> Unit,
    val eleventhAction: () -> Unit,
    val twelfthAction: () -> Unit,
    val thirteenthAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match MainActivityLambda0_invoke exactly: flags, the number and text
     * callbacks, the thirteen actions, then changed and changed1 captured at creation, with the
     * composer and its flags from the current call last. Swapping two same-typed actions still
     * compiles but wires the wrong handler.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda0_invoke(
        firstFlag,
        secondFlag,
        thirdFlag,
        fourthFlag,
        fifthFlag,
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
        tenthAction,
        eleventhAction,
        twelfthAction,
        thirteenthAction,
        changed,
        changed1,
        composer,
        changedFlags,
    )
}
