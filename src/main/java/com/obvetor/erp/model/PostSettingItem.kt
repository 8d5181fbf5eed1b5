/*
 * Names a post service and branch under a nullable id.
 */
package com.obvetor.erp.model

data class PostSettingItem(
    val id: String?,
    val serviceName: String?,
    val branchName: String?
)
