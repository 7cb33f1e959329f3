/*
 * Holds the values captured for a composable call as fields and, when invoked with a Composer and
 * change flags, passes them in declaration order to MainActivityLambda0_invoke. The captured
 * changed and changed1 come before the per-call composer and changedFlags.
 */
package cn.privatra.btcexecutor

import androidx.compose.runtime.Composer

// Forwards the captured arguments, the composer and its flags to MainActivityLambda0_invoke.
class MainActivityLambda0(
    val busy: Boolean,
    val signedIn: Boolean,
    val checksOk: Boolean,
    val dialogOpen: Boolean,
    val armed: Boolean,
    val onFractionChange: (Double) -> Unit,
    val onAliasChange: (String) -> Unit,
    val login: () -> Unit,
    val logout: () -> Unit,
    val accountStatus: () -> Unit,
    val checksWithHiddenDefaults: () -> Unit,
    val checksAsStored: () -> Unit,
    val save: () -> Unit,
    val exportLedger: () -> Unit,
    val exportPageProbes: () -> Unit,
    val exportLastFailures: () -> Unit,
    val recentEvents: () -> Unit,
    val exportOutbox: () -> Unit,
    val outboxSummary: () -> Unit,
    val closeDialog: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Most callbacks here share the () -> Unit type, so misordering these arguments still compiles
     * but wires a button to the wrong action.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = MainActivityLambda0_invoke(
        busy,
        signedIn,
        checksOk,
        dialogOpen,
        armed,
        onFractionChange,
        onAliasChange,
        login,
        logout,
        accountStatus,
        checksWithHiddenDefaults,
        checksAsStored,
        save,
        exportLedger,
        exportPageProbes,
        exportLastFailures,
        recentEvents,
        exportOutbox,
        outboxSummary,
        closeDialog,
        changed,
        changed1,
        composer,
        changedFlags,
    )
}
