/*
 * Pairs a non-null token with user info that may be null.
 */
package com.obvetor.erp.model

data class LoginResponse(
    val token: String,
    val userInfo: UserInfo?
)
