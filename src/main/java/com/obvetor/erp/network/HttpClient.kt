/*
 * Sends JSON API requests over HttpURLConnection and turns each reply into a Kotlin Result. get,
 * post and uploadFile each build a connection on the IO dispatcher, optionally attach the stored
 * token header, write any body, then pass the connection to handleResponse. handleResponse reads
 * the HTTP status and, for 200, unpacks the envelope fields code, message, success and data into
 * an ApiResponse, with data normalized to a JSONObject for the caller's parseData. Envelope
 * failures, 401 and other statuses become HttpException failures with a toast unless it is
 * suppressed, and a 401 also clears the token in TokenManager. getData, postData and
 * uploadFileData unwrap a successful ApiResponse into just its data.
 */
package com.obvetor.erp.network

import android.util.Log
import com.obvetor.erp.util.AppNavigator
import com.obvetor.erp.util.TokenManager
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 网络请求客户端
 */
object HttpClient {
    
    /**
     * Timeouts are in milliseconds, so 15000 gives 15 seconds each for connecting and for reading,
     * set on every request.
     */
    private const val TAG = "HttpClient"
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 15000
    
    /**
     * API 响应数据类
     */
    data class ApiResponse<T>(
        val code: Int,
        val data: T?,
        val message: String,
        val success: Boolean
    )
    
    /**
     * GET 请求
     * @param url 请求地址
     * @param params 请求参数
     * @param needToken 是否需要Token
     * @param parseData 数据解析函数
     */
    suspend fun <T> get(
        url: String,
        params: Map<String, String>? = null,
        needToken: Boolean = true,
        parseData: (JSONObject?) -> T
    ): Result<ApiResponse<T>> = withContext(Dispatchers.IO) {
        /**
         * Only get measures elapsed time, and it logs the duration on both the success and the
         * failure path.
         */
        val requestStartTime = System.currentTimeMillis()
        try {
            var fullUrl = url
            if (!params.isNullOrEmpty()) {
                // Each key and value is URL-encoded as UTF-8, so params {"q":"a b"} become "q=a+b"
                // and the URL becomes url?q=a+b.
                val queryString = params.entries.joinToString("&") { (key, value) ->
                    "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                }
                fullUrl = "$url?$queryString"
            }
            
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.d(TAG, "GET Request [开始]")
            Log.d(TAG, "URL: $fullUrl")
            
            val connection = URL(fullUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            
            // 添加Token
            if (needToken) {
                val token = TokenManager.getToken()
                // The header is added only when a token is stored, and the log masks its value;
                // with no token the request still goes out without the header.
                if (token != null) {
                    connection.setRequestProperty("x-nideshop-token", token)
                    Log.d(TAG, "Header: x-nideshop-token = ***")
                }
            }
            
            // handleResponse catches its own exceptions and returns them as Result, so the catch
            // below only sees errors from building or opening the connection, which come back as
            // the raw exception with no toast.
            return@withContext handleResponse(connection, parseData).also {
                val requestDuration = System.currentTimeMillis() - requestStartTime
                Log.d(TAG, "GET Request [完成] 总耗时: ${requestDuration}ms")
            }
        } catch (e: Exception) {
            val requestDuration = System.currentTimeMillis() - requestStartTime
            Log.e(TAG, "GET Request Error [失败] 耗时: ${requestDuration}ms, 错误: ${e.message}", e)
            e.printStackTrace()
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * POST 请求
     * @param url 请求地址
     * @param body 请求体
     * @param needToken 是否需要Token
     * @param parseData 数据解析函数
     */
    suspend fun <T> post(
        url: String,
        body: Map<String, Any>? = null,
        needToken: Boolean = true,
        parseData: (JSONObject?) -> T,
        suppressToast: Boolean = false
    ): Result<ApiResponse<T>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.d(TAG, "POST Request")
            Log.d(TAG, "URL: $url")
            
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // The JSON content type is set even when body is null.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.doOutput = true
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            
            // 添加Token
            if (needToken) {
                val token = TokenManager.getToken()
                if (token != null) {
                    connection.setRequestProperty("x-nideshop-token", token)
                    Log.d(TAG, "Header: x-nideshop-token = ***")
                }
            }
            
            // 写入请求体
            if (body != null) {
                // JSONObject(Map) converts the map by org.json rules, and its toString is what
                // gets sent.
                val jsonBody = JSONObject(body)
                Log.d(TAG, "Body: $jsonBody")
                // use closes the writer and the request stream; the body must be fully written
                // before handleResponse reads the status code.
                OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                    writer.write(jsonBody.toString())
                    writer.flush()
                }
            }
            
            // Only post forwards suppressToast; get and uploadFile rely on the default, so their
            // failures always show a toast.
            return@withContext handleResponse(connection, parseData, suppressToast)
        } catch (e: Exception) {
            Log.e(TAG, "POST Request Error: ${e.message}", e)
            e.printStackTrace()
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * 处理响应
     */
    private fun <T> handleResponse(
        connection: HttpURLConnection,
        parseData: (JSONObject?) -> T,
        suppressToast: Boolean = false
    ): Result<ApiResponse<T>> {
        // This try also catches unreadable bodies, invalid JSON and exceptions thrown by
        // parseData, all reported as NetworkException.
        return try {
            // Reading responseCode completes the request and blocks up to the configured timeouts.
            val responseCode = connection.responseCode
            Log.d(TAG, "Response Code: $responseCode")
            
            // Only 200 counts as a reply to parse; other 2xx codes such as 201 fall into the else
            // branch and become HttpStatusException.
            when (responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val inputStream = connection.inputStream
                    val response = inputStream.bufferedReader().use { it.readText() }
                    Log.d(TAG, "Response Body: $response")
                    val jsonObject = JSONObject(response)
                    
                    // Missing fields fall back to code -1, message "" and success false, so a body
                    // without "success" is treated as a failure.
                    val code = jsonObject.optInt("code", -1)
                    val message = jsonObject.optString("message", "")
                    val success = jsonObject.optBoolean("success", false)
                    val dataValue = jsonObject.opt("data")
                    
                    // 兼容处理：将 data 字段转换为 JSONObject
                    val dataJson: JSONObject? = when {
                        // Both an absent data field and JSON null reach parseData as Kotlin null.
                        dataValue == null || dataValue == JSONObject.NULL -> null
                        dataValue is JSONObject -> dataValue
                        else -> {
                            // 数组放在 "array" 下，基础类型（String, Number, Boolean）放在 "value" 下
                            val wrappedJson = JSONObject()
                            // For example, data [1,2] becomes {"array":[1,2]} and data 5 becomes
                            // {"value":5}, so parseData must read those keys for non-object data.
                            when (dataValue) {
                                is JSONArray -> wrappedJson.put("array", dataValue)
                                else -> wrappedJson.put("value", dataValue)
                            }
                            wrappedJson
                        }
                    }
                    
                    Log.d(TAG, "Parsed - Code: $code, Success: $success, Message: $message")
                    Log.d(TAG, "Data type: ${dataValue?.javaClass?.simpleName ?: "null"}")
                    if (dataValue != null && dataValue !is JSONObject && dataValue !is JSONArray) {
                        Log.d(TAG, "Data is primitive type, wrapped in JSONObject with key 'value'")
                    }
                    Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    
                    // parseData runs even when success is false, so it must cope with error
                    // payloads; if it throws, the outer catch returns NetworkException.
                    val data = parseData(dataJson)
                    
                    val apiResponse = ApiResponse(
                        code = code,
                        data = data,
                        message = message,
                        success = success
                    )
                    
                    // The envelope's success flag decides the outcome, not its code.
                    if (success) {
                        Result.success(apiResponse)
                    } else {
                        if (!suppressToast) {
                            AppNavigator.showToast(message)
                        }
                        // The failure carries the envelope's code and message; the toast shows
                        // that message even if it is empty.
                        Result.failure(HttpException.BusinessException(code, message))
                    }
                }
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // 401: 显示提示，保持当前页面
                    Log.e(TAG, "HTTP 401 Unauthorized - 显示提示，保持当前页面")
                    Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    // The token is cleared before the toast; the 401 response body is never read.
                    TokenManager.clearToken()
                    
                    val errorMessage = "登录已过期，请重新登录"
                    if (!suppressToast) {
                        AppNavigator.showToast(errorMessage)
                    }
                    
                    Result.failure(HttpException.UnauthorizedException())
                }
                else -> {
                    // errorStream can be null when the server sent no body, hence the safe calls.
                    val errorStream = connection.errorStream
                    val errorBody = errorStream?.bufferedReader()?.use { it.readText() }
                    Log.e(TAG, "HTTP Error $responseCode: $errorBody")
                    Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    
                    // 尝试解析错误消息
                    val errorMessage = try {
                        // A body {"message":"x"} yields "x"; JSON without message, a non-JSON body
                        // or no body all yield the fallback text with the status, e.g. HTTP 500.
                        errorBody?.let { JSONObject(it).optString("message", "请求失败: HTTP $responseCode") }
                            ?: "请求失败: HTTP $responseCode"
                    } catch (e: Exception) {
                        "请求失败: HTTP $responseCode"
                    }
                    
                    if (!suppressToast) {
                        AppNavigator.showToast(errorMessage)
                    }
                    
                    Result.failure(HttpException.HttpStatusException(responseCode, errorMessage))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Response Parse Error: ${e.message}", e)
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            e.printStackTrace()
            
            // The text includes e.message, which shows as "null" for exceptions without a message.
            val errorMessage = "网络请求异常: ${e.message}"
            if (!suppressToast) {
                AppNavigator.showToast(errorMessage)
            }
            
            Result.failure(HttpException.NetworkException(errorMessage, e))
        } finally {
            // disconnect runs on every path, including after the catch has built its failure.
            connection.disconnect()
        }
    }
    
    /**
     * GET 请求 (简化版，自动解析到目标类型)
     */
    suspend fun <T> getData(
        url: String,
        params: Map<String, String>? = null,
        needToken: Boolean = true,
        parseData: (JSONObject?) -> T?
    ): Result<T> {
        // getData passes parseData straight to get, so the same envelope and toast rules apply.
        val result = get(url, params, needToken, parseData)
        return if (result.isSuccess) {
            val response = result.getOrThrow()
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                // Reached only when success is true but parseData returned null, since
                // handleResponse already turns success false into a failure; this failure is a
                // plain Exception and shows no toast.
                Result.failure(Exception(response.message))
            }
        } else {
            // The cast holds at runtime because a failed Result carries only its exception and no
            // value of either type.
            @Suppress("UNCHECKED_CAST")
            result as Result<T>
        }
    }
    
    /**
     * POST 请求 (简化版)
     */
    suspend fun <T> postData(
        url: String,
        body: Map<String, Any>? = null,
        needToken: Boolean = true,
        suppressToast: Boolean = false,
        parseData: (JSONObject?) -> T?
    ): Result<T> {
        // Unlike post, postData takes suppressToast before parseData, so both calls name or order
        // their arguments differently.
        val result = post(url, body, needToken, parseData, suppressToast)
        return if (result.isSuccess) {
            val response = result.getOrThrow()
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            result as Result<T>
        }
    }
    
    /**
     * 上传文件
     * @param url 请求地址
     * @param file 文件
     * @param fieldName 文件字段名
     * @param needToken 是否需要Token
     * @param parseData 数据解析函数
     */
    suspend fun <T> uploadFile(
        url: String,
        file: File,
        fieldName: String = "file",
        needToken: Boolean = true,
        parseData: (JSONObject?) -> T
    ): Result<ApiResponse<T>> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Log.d(TAG, "UPLOAD File Request")
            Log.d(TAG, "URL: $url")
            Log.d(TAG, "File: ${file.absolutePath}, Size: ${file.length()} bytes")
            
            // The boundary is built from the current time in milliseconds and also marks each part
            // in the body below.
            val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.doOutput = true
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            
            // 添加Token
            if (needToken) {
                val token = TokenManager.getToken()
                if (token != null) {
                    connection.setRequestProperty("x-nideshop-token", token)
                    Log.d(TAG, "Header: x-nideshop-token = ***")
                }
            }
            
            // 写入multipart数据
            connection.outputStream.use { outputStream ->
                val writer = OutputStreamWriter(outputStream, "UTF-8")
                
                // 写入文件头
                writer.append("--$boundary\r\n")
                // Only one part is written: the file under fieldName, with its own name as the
                // filename.
                writer.append("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"\r\n")
                writer.append("Content-Type: application/octet-stream\r\n")
                writer.append("\r\n")
                // The writer buffers, so it is flushed before the raw copy to keep the part
                // headers ahead of the file bytes.
                writer.flush()
                
                // 写入文件内容
                file.inputStream().use { it.copyTo(outputStream) }
                
                // 写入结束边界
                writer.append("\r\n")
                // The closing boundary ends with "--"; the writer is flushed here, and the outer
                // use then closes the stream.
                writer.append("--$boundary--\r\n")
                writer.flush()
            }
            
            // No suppressToast is passed, so upload failures always show a toast.
            return@withContext handleResponse(connection, parseData)
        } catch (e: Exception) {
            Log.e(TAG, "Upload File Error: ${e.message}", e)
            e.printStackTrace()
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * 上传文件 (简化版)
     */
    suspend fun <T> uploadFileData(
        url: String,
        file: File,
        fieldName: String = "file",
        needToken: Boolean = true,
        parseData: (JSONObject?) -> T
    ): Result<T> {
        // Unwraps the upload result the same way getData does: success with non-null data yields
        // the data, and success with null data fails with the envelope message.
        val result = uploadFile(url, file, fieldName, needToken, parseData)
        return if (result.isSuccess) {
            val response = result.getOrThrow()
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.message))
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            result as Result<T>
        }
    }
}
