/*
 * Downloads an update APK over HTTP into the app's external downloads directory and hands it to
 * the system package installer. downloadAndPromptInstall drives the sequence: it checks the
 * unknown-sources install permission and opens settings if it is missing, downloads on the IO
 * dispatcher, then starts the installer on the main dispatcher. Every download writes to the same
 * fixed file name, overwriting the previous one.
 */
package com.obvetor.erp.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用内更新：下载 APK 到应用私有目录并拉起系统安装
 */
object AppUpdateInstaller {

    private const val APK_NAME = "erp_update.apk"

    /**
     * Before API 26 there is no per-app install permission, so true is returned; from API 26 the
     * package manager reports whether the user granted it.
     */
    fun canInstallPackages(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.packageManager.canRequestPackageInstalls()
        }
        return true
    }

    fun openInstallPermissionSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If no activity handles the per-app settings screen, startActivity throws and the
            // general security settings screen is opened instead.
            try {
                context.startActivity(intent)
            } catch (_: Exception) {
                context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
        }
    }

    /**
     * Every failure, whether a blank URL, an unavailable directory, a non-200 status, an empty
     * file or any thrown exception, is returned as Result.failure rather than thrown.
     */
    suspend fun downloadApkToFile(context: Context, urlString: String): Result<File> = withContext(Dispatchers.IO) {
        try {
            if (urlString.isBlank()) {
                return@withContext Result.failure(IllegalArgumentException("下载地址为空"))
            }
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: return@withContext Result.failure(IllegalStateException("无法访问下载目录"))
            if (!dir.exists()) dir.mkdirs()
            val outFile = File(dir, APK_NAME)
            val url = URL(urlString)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 120_000
                instanceFollowRedirects = true
            }
            conn.connect()
            try {
                // Only 200 is accepted; for example, a 206 or 404 returns a failure carrying that
                // code.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    return@withContext Result.failure(Exception("下载失败 HTTP ${conn.responseCode}"))
                }
                conn.inputStream.use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
            } finally {
                conn.disconnect()
            }
            // Guards against a 200 response with an empty body, which would leave a zero-byte
            // file.
            if (!outFile.exists() || outFile.length() == 0L) {
                return@withContext Result.failure(Exception("安装包为空"))
            }
            Result.success(outFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun startInstallActivity(context: Context, apkFile: File) {
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider"; the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * 检查安装权限后下载 APK，并在主线程拉起系统安装界面
     */
    suspend fun downloadAndPromptInstall(context: Context, urlString: String): Result<Unit> {
        // Returns right after opening settings without downloading, so the caller must invoke this
        // again once the user has granted permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages(context)) {
            openInstallPermissionSettings(context)
            return Result.failure(Exception("请先允许安装此来源的应用"))
        }
        val file = downloadApkToFile(context, urlString).getOrElse { return Result.failure(it) }
        withContext(Dispatchers.Main) {
            startInstallActivity(context, file)
        }
        return Result.success(Unit)
    }
}
