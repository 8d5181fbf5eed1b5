/*
 * Asks the server for the latest app version and routes the answer to UI callbacks: no update, an
 * optional update the UI decides on, or a forced update that is downloaded and handed to the
 * installer.
 */
package com.obvetor.erp.repository

import android.content.Context
import com.obvetor.erp.BuildConfig
import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.model.AppVersionInfo
import com.obvetor.erp.network.HttpClient
import com.obvetor.erp.util.AppUpdateInstaller
import com.obvetor.erp.util.VersionNameCompare

/**
 * 应用版本仓库
 * 调用 /api/erp/app/version 检查最新版本
 */
class AppVersionRepository {

    /**
     * 检查应用版本
     */
    suspend fun checkVersion(): Result<AppVersionInfo> {
        val url = ApiConfig.BASE_URL + "/api/erp/app/version"
        // No token is sent; the parser yields null without data, and missing fields default to
        // empty strings or false.
        return HttpClient.get(url, params = null, needToken = false) { dataJson ->
            if (dataJson == null) return@get null
            AppVersionInfo(
                latestVersionName = dataJson.optString("latestVersionName", ""),
                forceUpdate = dataJson.optBoolean("forceUpdate", false),
                downloadUrl = dataJson.optString("downloadUrl", "")
            )
        }.map { response ->
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                // Missing data or an unsuccessful response becomes a failure with the server
                // message, or a fixed text if that is blank; getOrElse passes a transport failure
                // through unchanged.
                Result.failure(Exception(response.message.ifBlank { "检查更新失败" }))
            }
        }.getOrElse { e ->
            Result.failure(e)
        }
    }

    /**
     * 检查更新：本地版本不低于服务端 → onNoUpdate；服务端更新且强制 → 下载并拉起安装；
     * 服务端更新但非强制 → onOptionalUpdate（由界面询问是否更新）
     */
    suspend fun checkAndInstallUpdate(
        context: Context,
        onChecking: () -> Unit,
        onUpdateAvailable: (AppVersionInfo) -> Unit,
        onNoUpdate: () -> Unit,
        onOptionalUpdate: (AppVersionInfo) -> Unit,
        onCheckError: (String) -> Unit,
        onDownloadSuccess: (AppVersionInfo) -> Unit,
        onDownloadError: (String) -> Unit
    ) {
        onChecking()
        // onChecking always runs first; a check failure reports its message and returns before any
        // comparison.
        val version = checkVersion().getOrElse { e ->
            onCheckError(e.message ?: "检查更新失败")
            return
        }
        // forceUpdate is read only when the local version is below the server's.
        if (VersionNameCompare.isLocalAtLeast(BuildConfig.VERSION_NAME, version.latestVersionName)) {
            onNoUpdate()
        } else if (!version.forceUpdate) {
            onOptionalUpdate(version)
        } else {
            // onUpdateAvailable fires before the download starts; one download callback then
            // reports the outcome.
            onUpdateAvailable(version)
            AppUpdateInstaller.downloadAndPromptInstall(context, version.downloadUrl)
                .onSuccess { onDownloadSuccess(version) }
                .onFailure { e -> onDownloadError(e.message ?: "下载失败") }
        }
    }
}
