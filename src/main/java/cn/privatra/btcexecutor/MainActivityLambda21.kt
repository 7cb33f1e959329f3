package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer

// Forwards the captured arguments, the composer and its flags to MainActivityLambda21_invoke.
class MainActivityLambda21(
    val text: String,
    val onTextChange: (String) -> Unit,
    val secondText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val number: Int,
    val content: (Composer, Int) -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured changed and defaults go before the composer and the per-call flags. Text and
     * secondText share a type, and so do firstFlag and secondFlag, so a swap compiles silently.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda21_invoke(
        text,
        onTextChange,
        secondText,
        firstFlag,
        secondFlag,
        number,
        content,
        changed,
        defaults,
        composer,
        changedFlags,
    )
}
