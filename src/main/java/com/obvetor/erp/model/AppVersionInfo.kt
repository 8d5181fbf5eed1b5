package com.obvetor.erp.model

/**
 * 版本信息数据类
 * @property latestVersionName 最新版本号 (如 "1.2.0")
 * @property forceUpdate 是否强制更新
 * @property downloadUrl 下载链接
 */
data class AppVersionInfo(
    val latestVersionName: String,
    val forceUpdate: Boolean,
    val downloadUrl: String
)
