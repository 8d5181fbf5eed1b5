/*
 * Edits the hardware scanner settings as a draft and writes them only when the save button is
 * pressed. Saved values are read once from HardwareScanPreferences into local state. The switch,
 * the preset radio rows and, for the CUSTOM preset, two text fields change only that state. Saving
 * writes all five values, tells HardwareScanManager.Registration the configuration changed and
 * then closes the dialog. Cancelling or dismissing drops the draft.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.util.HardwareScanManager
import com.obvetor.erp.util.HardwareScanPreferences
import com.obvetor.erp.util.HardwareScanPreferences.Preset

/**
 * 硬件扫码枪设置对话框：开关 + 机型预设（自定义时填写广播 action 与 extra key）。
 * 保存后通知已注册的扫码广播接收器按新配置重新注册。
 */
@Composable
fun HardwareScanSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the first read for as long as the dialog stays composed, so later
    // recompositions do not overwrite the user's edits.
    val config = remember { HardwareScanPreferences.read(context) }
    var enabled by remember { mutableStateOf(config.enabled) }
    // Each draft value starts from the stored one, so reopening the dialog shows what was last
    // saved, not earlier unsaved edits.
    var preset by remember { mutableStateOf(Preset.fromId(config.savedPresetId)) }
    var customAction by remember { mutableStateOf(config.savedCustomAction) }
    var customExtra by remember { mutableStateOf(config.savedCustomExtra) }
    // On save, preferences are written before notifyConfigChanged is called, and onDismiss runs
    // last.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("扫码设置") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("启用硬件扫码", fontSize = 16.sp)
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
                // Both the whole row and its RadioButton set the same preset, so tapping the label
                // also selects the option.
                Preset.dialogOrder.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = preset == option, onClick = { preset = option }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = preset == option, onClick = { preset = option })
                        Text(option.displayName, fontSize = 14.sp)
                    }
                }
                // The custom fields are hidden for the other presets, but their values stay in
                // state and are still passed to save.
                if (preset == Preset.CUSTOM) {
                    // Unlike the extra key field, the action field is not single-line, so a long
                    // comma-separated list can wrap.
                    OutlinedTextField(
                        value = customAction,
                        onValueChange = { customAction = it },
                        label = { Text("广播 Action（多个用逗号分隔）") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = customExtra,
                        onValueChange = { customExtra = it },
                        label = { Text("Extra Key") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                HardwareScanPreferences.save(context, enabled, preset.id, customAction, customExtra)
                HardwareScanManager.Registration.notifyConfigChanged()
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
