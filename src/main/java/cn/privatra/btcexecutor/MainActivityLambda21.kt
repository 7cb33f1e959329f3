package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer

// Forwards the captured arguments, the composer and its flags to MainActivityLambda21_invoke.
class MainActivityLambda21(
    val value: String,
    val onValueChange: (String) -> Unit,
    val label: String,
    val enabled: Boolean,
    val password: Boolean,
    val maxLines: Int,
    val trailing: (Composer, Int) -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured changed and defaults go before the composer and the per-call flags. Value and
     * label share a type, and so do enabled and password, so a swap compiles silently.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda21_invoke(
        value,
        onValueChange,
        label,
        enabled,
        password,
        maxLines,
        trailing,
        changed,
        defaults,
        composer,
        changedFlags,
    )
}
