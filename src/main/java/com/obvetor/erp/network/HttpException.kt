/*
 * Defines a sealed family of HTTP exceptions, so a when over HttpException can cover every
 * subtype; business and status errors keep a numeric code, and network and parse errors may wrap a
 * cause.
 */
package com.obvetor.erp.network

/**
 * 统一 HTTP 异常。
 */
sealed class HttpException(message: String) : Exception(message) {

    /** 业务错误，附带业务 code。 */
    class BusinessException(val code: Int, message: String) : HttpException(message)

    /** HTTP 状态码错误。 */
    class HttpStatusException(val statusCode: Int, message: String) : HttpException(message)

    /** 未登录或登录已过期。 */
    class UnauthorizedException(
        message: String = "未登录或登录已过期",
    ) : HttpException(message)

    /** 网络层错误。 */
    class NetworkException(
        message: String,
        cause: Throwable? = null,
    ) : HttpException(message) {
        /**
         * Only the message reaches the superclass, so a non-null cause is attached here.
         */
        init {
            cause?.let { initCause(it) }
        }
    }

    /** 解析错误。 */
    class ParseException(
        message: String,
        cause: Throwable? = null,
    ) : HttpException(message) {
        init {
            cause?.let { initCause(it) }
        }
    }
}
