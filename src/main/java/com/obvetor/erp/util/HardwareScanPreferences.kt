/*
 * Stores the built-in scanner settings in private SharedPreferences and turns them into the
 * broadcast actions and extra key that a receiver should use. save writes the raw choices (enabled
 * flag, preset id, custom action text and custom extra key), changing them only by trimming. read
 * loads those choices, resolves the preset id through Preset.fromId, and derives the effective
 * actions and extra key from it. Fixed presets supply their own lists, CUSTOM takes its values
 * from the user's text, and OFF yields none. Config returns both the effective values and the
 * saved raw values, so an editing screen can show what was typed.
 */
package com.obvetor.erp.util

import android.content.Context

/**
 * 硬件（内置）扫码枪设置：开关 + 机型预设。
 *
 * 机型预设决定 action 列表与 extra key。需要超出预设的自定义，可选 [Preset.CUSTOM] 手填。
 */
object HardwareScanPreferences {

    /**
     * read and save share these file and key names; renaming any of them makes earlier saved
     * settings unreadable, and read then falls back to its defaults.
     */
    private const val PREFS = "hardware_scan"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PRESET = "preset"
    private const val KEY_CUSTOM_ACTION = "custom_action"
    private const val KEY_CUSTOM_EXTRA = "custom_extra"

    /**
     * 预设 id 会存入 SharedPreferences。
     */
    enum class Preset(
        val id: String,
        val displayName: String,
        val actions: List<String>,
        val extraKey: String,
    ) {
        /**
         * read forces empty actions and an empty extra key for OFF whatever else is stored, and
         * OFF is left out of dialogOrder, so it is reached only through a stored id of off.
         */
        OFF(
            id = "off",
            displayName = "关闭",
            actions = emptyList(),
            extraKey = "",
        ),

        // 通用（聚合）预设：多家厂商扫码广播 action 的合集（去重）。
        UNIVERSAL(
            id = "universal",
            displayName = "通用（多品牌，推荐）",
            actions = listOf(
                "nlscan.action.SCANNER_RESULT",                        // 新大陆 NLScan
                "android.intent.ACTION_DECODE_DATA",                    // 优博讯 / iData
                "com.android.server.scannerservice.broadcast",         // 东集 SEUIC
                "com.scanner.broadcast",                                // 成为 Chainway
                "com.symbol.datawedge.api.RESULT_ACTION",              // Zebra DataWedge
                "com.honeywell.decode.intent.action.BARCODE_DATA",     // 霍尼韦尔
                "com.honeywell.decode.intent.action.EDIT_DATA",        // 霍尼韦尔
                "com.sunmi.scanner.ACTION_DATA",                       // 商米
                "unitech.scanservice.data",                            // Unitech
                "android.intent.ACTION_DECODE_SUBMIT",
            ).distinct(),
            extraKey = "",
        ),

        /**
         * read does not use the actions and extraKey given here: CUSTOM takes its actions from the
         * saved custom text and its extra key from the saved custom value, whose default is the
         * same barcode_string.
         */
        CUSTOM(
            id = "custom",
            displayName = "自定义广播",
            actions = emptyList(),
            extraKey = "barcode_string",
        ),

        /**
         * Each single-device preset pairs one action with the extra key that carries the scanned
         * text, and read returns both unchanged.
         */
        NEWLAND(
            id = "newland",
            displayName = "新大陆 NLScan",
            actions = listOf("nlscan.action.SCANNER_RESULT"),
            extraKey = "SCAN_BARCODE1",
        ),

        UROVO(
            id = "urovo",
            displayName = "优博讯 / iData",
            actions = listOf("android.intent.ACTION_DECODE_DATA"),
            extraKey = "barcode_string",
        ),

        SEUIC(
            id = "seuic",
            displayName = "东集 SEUIC",
            actions = listOf("com.android.server.scannerservice.broadcast"),
            extraKey = "scannerdata",
        ),

        CHAINWAY(
            id = "chainway",
            displayName = "成为 Chainway",
            actions = listOf("com.scanner.broadcast"),
            extraKey = "data",
        ),

        ZEBRA(
            id = "zebra",
            displayName = "Zebra DataWedge",
            actions = listOf("com.symbol.datawedge.api.RESULT_ACTION"),
            extraKey = "com.symbol.datawedge.data_string",
        );

        /**
         * dialogOrder lists seven of the ten presets and leaves out OFF, while fromId still
         * accepts the id of any entry.
         */
        companion object {
            // 用于"选型对话框"的展示顺序（把"通用"放第一）
            val dialogOrder: List<Preset> =
                listOf(UNIVERSAL, NEWLAND, UROVO, SEUIC, CHAINWAY, ZEBRA, CUSTOM)

            /**
             * Unknown, empty or mistyped ids fall back to UNIVERSAL, not OFF; for example
             * fromId("x") gives UNIVERSAL while fromId("off") gives OFF.
             */
            fun fromId(id: String): Preset = entries.firstOrNull { it.id == id } ?: UNIVERSAL
        }
    }

    /** 读取当前配置（预设为 OFF 时 actions 返回空列表）。 */
    fun read(context: Context): Config {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Scanning stays disabled until save has stored true, and the flag is independent of the
        // preset, so enabled with OFF still gives no actions.
        val enabled = sp.getBoolean(KEY_ENABLED, false)
        val presetId = sp.getString(KEY_PRESET, Preset.UNIVERSAL.id) ?: Preset.UNIVERSAL.id
        val preset = Preset.fromId(presetId)
        val customActionRaw = sp.getString(KEY_CUSTOM_ACTION, "")?.trim().orEmpty()
        // A missing or blank custom extra, after trimming, becomes barcode_string, so CUSTOM
        // always gets a non-empty extra key.
        val customExtra = sp.getString(KEY_CUSTOM_EXTRA, "barcode_string")
            ?.trim().orEmpty().ifBlank { "barcode_string" }

        val effectiveActions: List<String> = when (preset) {
            Preset.OFF -> emptyList()
            // Custom text may separate actions by comma, semicolon, newline or space; for example
            // "a, b;c" splits into a, an empty piece, b and c, and dropping the empty piece gives
            // [a, b, c]. Text holding no action gives an empty list.
            Preset.CUSTOM -> customActionRaw.split(",", ";", "\n", " ")
                .map { it.trim() }.filter { it.isNotEmpty() }
            else -> preset.actions
        }
        // UNIVERSAL falls into the else branch and so yields its empty extra key.
        val effectiveExtra = when (preset) {
            Preset.OFF -> ""
            Preset.CUSTOM -> customExtra
            else -> preset.extraKey
        }
        // savedPresetId is the stored string as read, so it can differ from the resolved preset
        // when fromId fell back to UNIVERSAL.
        return Config(
            enabled = enabled,
            actions = effectiveActions,
            extraKey = effectiveExtra,
            savedPresetId = presetId,
            savedCustomAction = customActionRaw,
            savedCustomExtra = customExtra,
        )
    }

    /**
     * Values are trimmed but not validated, so an unknown presetId is stored as given and read
     * later maps it to UNIVERSAL. apply updates the in-memory copy at once and writes to disk in
     * the background, so a read right after save sees the new values.
     */
    fun save(
        context: Context,
        enabled: Boolean,
        presetId: String,
        customAction: String,
        customExtra: String,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putString(KEY_PRESET, presetId)
            .putString(KEY_CUSTOM_ACTION, customAction.trim())
            .putString(KEY_CUSTOM_EXTRA, customExtra.trim())
            .apply()
    }

    /**
     * actions and extraKey are what a receiver should listen for, while the saved fields echo the
     * stored inputs for editing, even when the preset ignores them.
     */
    data class Config(
        val enabled: Boolean,
        val actions: List<String>,
        val extraKey: String,
        val savedPresetId: String,
        val savedCustomAction: String,
        val savedCustomExtra: String,
    )
}
