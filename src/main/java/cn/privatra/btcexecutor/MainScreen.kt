package cn.privatra.btcexecutor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.privatra.btcexecutor.data.AppSettings
import cn.privatra.btcexecutor.data.DeviceSnapshot

private val titleStyle = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Color(0xFF1B2430))
private val bodyStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF1B2430))

// A composable lambda is a Function2 of the composer and its flags; bit 0 forces drawing, as a
// restart does.
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
internal fun composable(content: @Composable () -> Unit) = content as (Composer, Int) -> Unit

private fun draw(composer: Composer, flags: Int, content: @Composable () -> Unit) =
    composable(content)(composer, flags or 1)

private fun onOff(flag: Boolean, on: String, off: String) = if (flag) on else off

@Composable
private fun ActionButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    BasicText(
        label,
        Modifier
            .padding(3.dp)
            .background(if (enabled) Color(0xFF1F6FEB) else Color(0xFF9AA4B2), RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        style = TextStyle(color = Color.White, fontSize = 14.sp),
    )
}

@Composable
private fun Actions(enabled: Boolean, vararg actions: Pair<String, () -> Unit>) {
    FlowRow { actions.forEach { (label, action) -> ActionButton(label, enabled, action) } }
}

/** A labelled one-line field; the label is also its test tag. */
@Composable
internal fun SettingField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    password: Boolean = false,
    maxLines: Int = 1,
    trailing: @Composable () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicText("$label：", style = bodyStyle)
        BasicTextField(
            value,
            onValueChange,
            Modifier.weight(1f).border(1.dp, Color(0xFF8A94A6)).padding(6.dp).testTag(label),
            enabled = enabled,
            textStyle = bodyStyle,
            singleLine = maxLines == 1,
            maxLines = maxLines,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        )
        trailing()
    }
}

fun MainActivityLambda21_invoke(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    password: Boolean,
    maxLines: Int,
    trailing: (Composer, Int) -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = draw(composer, changed or changedFlags) {
    // A set bit in defaults stands for a parameter left at its default (bit 3 onward).
    @Suppress("UNCHECKED_CAST")
    SettingField(
        value,
        onValueChange,
        label,
        enabled = if (defaults and 0b1000 != 0) true else enabled,
        password = if (defaults and 0b10000 != 0) false else password,
        maxLines = if (defaults and 0b100000 != 0) 1 else maxLines,
        trailing = if (defaults and 0b1000000 != 0) ({}) else trailing as @Composable () -> Unit,
    )
}

/** The status card: the dialog's text or the app's name, the busy state, the trading switches and the account. */
fun MainActivityLambda23_invoke(
    modifier: Modifier,
    text: String,
    settings: AppSettings,
    busy: Boolean,
    snapshot: DeviceSnapshot,
    signedIn: Boolean,
    changed: Int,
    composer: Composer,
    changedFlags: Int,
) = draw(composer, changed or changedFlags) {
    Column(modifier.fillMaxWidth().background(Color(0xFFE8EEF6)).padding(10.dp)) {
        BasicText(text, style = titleStyle)
        BasicText(onOff(busy, "执行中…", "空闲"), style = bodyStyle)
        BasicText(
            "实盘：${onOff(settings.armed, "已启用", "未启用")}  模拟：${onOff(settings.dryRun, "开", "关")}  " +
                "参数锁：${onOff(settings.settingsLocked, "已锁定", "未锁定")}",
            style = bodyStyle,
        )
        BasicText("上报账户：${onOff(signedIn, settings.reportUserEmail, "未登录")}", style = bodyStyle)
        BasicText("页面：${onOff(snapshot.ok, "就绪", "未就绪")} ${snapshot.detail}", style = bodyStyle)
    }
}

/** Signal server and trading settings: the fast-lane fraction, the signal address and nine actions. */
fun MainActivityLambda3_invoke(
    modifier: Modifier,
    settings: AppSettings,
    busy: Boolean,
    checksOk: Boolean,
    snapshot: DeviceSnapshot,
    onFractionChange: (Double) -> Unit,
    onApiBaseUrlChange: (String) -> Unit,
    register: () -> Unit,
    heartbeat: () -> Unit,
    policy: () -> Unit,
    pendingProbe: () -> Unit,
    flushOutbox: () -> Unit,
    arm: () -> Unit,
    disarm: () -> Unit,
    toggleDryRun: () -> Unit,
    toggleLock: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    changedFlags: Int,
) = draw(composer, changed or changed1 or changedFlags) {
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        BasicText("信号服务  启动检查：${onOff(checksOk, "通过", "未通过")}", style = titleStyle)
        BasicText("余额：${snapshot.balance ?: "-"}  持仓：${snapshot.openCount ?: "-"}", style = bodyStyle)
        SettingField(settings.fastLaneOrderFraction.toString(), { it.toDoubleOrNull()?.let(onFractionChange) }, "快速档开仓比例")
        SettingField(settings.apiBaseUrl, onApiBaseUrlChange, "信号服务地址")
        Actions(
            !busy,
            "设备注册" to register, "心跳" to heartbeat, "运行策略" to policy, "查询待执行信号" to pendingProbe,
            "发送队列" to flushOutbox, "启用实盘" to arm, "停用实盘" to disarm, "切换模拟" to toggleDryRun,
            "切换参数锁" to toggleLock,
        )
    }
}

/** Account, checks and records; the two fields take new values for the slow-lane fraction and alias. */
fun MainActivityLambda0_invoke(
    busy: Boolean,
    signedIn: Boolean,
    checksOk: Boolean,
    dialogOpen: Boolean,
    armed: Boolean,
    onFractionChange: (Double) -> Unit,
    onAliasChange: (String) -> Unit,
    login: () -> Unit,
    logout: () -> Unit,
    accountStatus: () -> Unit,
    checksWithHiddenDefaults: () -> Unit,
    checksAsStored: () -> Unit,
    save: () -> Unit,
    exportLedger: () -> Unit,
    exportPageProbes: () -> Unit,
    exportLastFailures: () -> Unit,
    recentEvents: () -> Unit,
    exportOutbox: () -> Unit,
    outboxSummary: () -> Unit,
    closeDialog: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    changedFlags: Int,
) = draw(composer, changed or changed1 or changedFlags) {
    var fraction by remember { mutableStateOf("") }
    var alias by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        BasicText(
            "账户：${onOff(signedIn, "已登录", "未登录")}  检查：${onOff(checksOk, "通过", "未通过")}  " +
                "实盘：${onOff(armed, "已启用", "未启用")}",
            style = titleStyle,
        )
        Actions(!busy, "登录" to login, "退出登录" to logout, "账户状态" to accountStatus)
        Actions(!busy, "初始化检查" to checksWithHiddenDefaults, "按当前设置检查" to checksAsStored)
        SettingField(fraction, { fraction = it; it.toDoubleOrNull()?.let(onFractionChange) }, "慢速档开仓比例")
        SettingField(alias, { alias = it; onAliasChange(it) }, "设备别名")
        Actions(
            !busy,
            "保存设置" to save, "导出账本" to exportLedger, "导出页面检查" to exportPageProbes,
            "导出最近失败" to exportLastFailures, "最近事件" to recentEvents, "导出发送队列" to exportOutbox,
            "队列统计" to outboxSummary,
        )
        Actions(dialogOpen, "关闭对话框" to closeDialog)
    }
}
