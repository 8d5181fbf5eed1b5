/*
 * Describes a user by numeric id and username.
 */
package com.obvetor.erp.model

/**
 * nickname may be null, and userType may be left out when constructing.
 */
data class UserInfo(
    val id: Long,
    val username: String,
    val nickname: String?,
    val userType: String = ""
)
