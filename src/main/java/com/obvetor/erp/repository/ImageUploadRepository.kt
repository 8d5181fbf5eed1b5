/*
 * Uploads an image file as the multipart field file with a token, and pulls a URL string out of
 * the varied JSON shapes the server may return. The work runs on the IO dispatcher, and every
 * failure, thrown or returned, ends as null for the caller.
 */
package com.obvetor.erp.repository

import android.util.Log
import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.network.HttpClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 图片上传仓库
 */
class ImageUploadRepository {
    
    private val TAG = "ImageUploadRepository"
    
    /**
     * 上传图片
     * @param file 图片文件
     * @return 图片URL，失败返回null
     */
    suspend fun uploadImage(file: File): String? = withContext(Dispatchers.IO) {
        try {
            val url = "${ApiConfig.BASE_URL}/api/upload/upload"
            Log.d(TAG, "开始上传图片: $url")
            Log.d(TAG, "文件路径: ${file.absolutePath}, 大小: ${file.length()} bytes")
            
            // The parser tries shapes in a fixed order, so url beats path; for example, {url: a,
            // path: b} gives a.
            val result = HttpClient.uploadFileData(
                url = url,
                file = file,
                fieldName = "file",
                needToken = true
            ) { dataJson ->
                Log.d(TAG, "上传响应: ${dataJson?.toString()}")
                // 兼容 {"url": "..."}、{"path": "..."}、{"data": "..."}、{"value": "..."} 等多种结构
                when {
                    // A missing body gives null, and a lone value key is taken before url is
                    // checked; a non-string value is returned as text.
                    dataJson == null -> null
                    // 兼容 {"value": "..."} 这种只有一个字段的场景
                    dataJson.has("value") && dataJson.length() == 1 ->
                        dataJson.opt("value").let {
                            when (it) {
                                is String -> it
                                null -> null
                                else -> it.toString()
                            }
                        }
                    dataJson.has("url") -> dataJson.optString("url")
                    dataJson.has("path") -> dataJson.optString("path")
                    // A string data is the URL itself; an object data is read for its url field,
                    // then its path field; other values are returned as text.
                    dataJson.has("data") -> {
                        val dataValue = dataJson.opt("data")
                        when (dataValue) {
                            is String -> dataValue
                            is JSONObject -> dataValue.optString("url").ifEmpty { null } ?: dataValue.optString("path").ifEmpty { null }
                            null -> null
                            else -> dataValue.toString()
                        }
                    }
                    // Any other single field yields its string value; for example, {name: x} gives
                    // x. A non-string value, or any larger object, returns the whole JSON text.
                    dataJson.length() == 1 -> {
                        // 如果只有一个字段，尝试获取第一个值
                        val firstKey = dataJson.keys().asSequence().firstOrNull()
                        firstKey?.let { key ->
                            when (val value = dataJson.opt(key)) {
                                is String -> value
                                else -> dataJson.toString()
                            }
                        } ?: dataJson.toString()
                    }
                    else -> dataJson.toString()
                }
            }
            
            // urlResult is null when the upload failed or carried no value; only the log tells
            // these cases apart.
            val urlResult = result.getOrNull()
            if (urlResult != null) {
                Log.d(TAG, "上传成功，返回URL: $urlResult")
            } else {
                val error = result.exceptionOrNull()
                Log.e(TAG, "上传失败，result: ${error?.message}")
            }
            urlResult
        } catch (e: Exception) {
            // Exceptions are caught here, so the caller sees null rather than an error.
            Log.e(TAG, "Upload image error: ${e.message}", e)
            e.printStackTrace()
            null
        }
    }
}
