/*
 * Holds the server base address and the relative API paths. BASE_URL is computed once, when the
 * object is first used. It takes the "erp.baseUrl" system property when that is set; otherwise it
 * picks the production or test constant according to IS_PRODUCTION, which is true. Every endpoint
 * begins with a slash and is appended to BASE_URL.
 */
package com.obvetor.erp.config

/**
 * API 配置类
 * 用于集中控制 API 地址，方便在测试环境和正式环境之间切换
 */
object ApiConfig {
    
    /**
     * 是否使用正式环境
     * true: 使用生产环境地址
     * false: 使用测试环境地址
     */
    private const val IS_PRODUCTION = true
    
    /**
     * 生产环境基础地址
     */
    private const val PRODUCTION_URL = "https://www.erp-api.example"
    
    /**
     * 测试环境基础地址（局域网）
     */
    private const val TEST_URL = "http://192.168.1.2:8080"
    
    /**
     * 基础地址
     * 根据 IS_PRODUCTION 标志自动选择；系统属性 erp.baseUrl 优先（本机运行与测试指向 stubs/ 的替身服务）
     */
    val BASE_URL: String = System.getProperty("erp.baseUrl") ?: if (IS_PRODUCTION) PRODUCTION_URL else TEST_URL
    
    /**
     * API 端点配置
     */
    object Endpoints {
        /**
         * 登录接口
         */
        const val LOGIN = "/api/auth/login"
        
        // ERP 供货方：出库 / 真实库存状态 / 盘零（相对 BASE_URL）
        const val OUT_WAREHOUSE = "/api/supply/stock/outWarehouse"
        /**
         * These stock paths sit under the supply prefix. Because each path starts with a slash, a
         * base address ending in a slash would yield a double slash.
         */
        const val REAL_IMAGE_STOCK = "/api/supply/stock/realImageStock"
        const val POSITION_PAN_ZERO = "/api/supply/stock/positionPanZero"
        const val SUBMIT_STOCK = "/api/supply/stock/submit"
        const val WAREHOUSE_LIST = "/api/supply/bsWarehouse/list"
        
        // 物流分拣核对
        const val WAY_BILL_GET_AND_SEND = "/api/printLogic/wayBillGetAndSend"
        /**
         * These logistics sorting paths share one prefix with the print-wait entries further down.
         */
        const val WAY_BILL_GET = "/api/printLogic/wayBillGet"
        const val DELIVER = "/api/printLogic/deliver"
        const val GET_BY_SHIPPING_NO = "/api/printLogic/getByShippingNo"
        const val PICK_BATCH_LIST = "/api/printLogic/pickBatchList"
        const val PICK_BATCH_DETAIL = "/api/printLogic/pickBatchDetail"
        const val UPDATE_PICK_STATUS = "/api/printLogic/updatePickStatus"

        // ISBN查询修改
        const val GET_BY_ISBN = "/api/isbn/getByIsbn"
        /**
         * The lookup and the modify call form a pair used for ISBN query and edit.
         */
        const val MODIFY_ISBN = "/api/isbn/modifyIsbn"

        // ISBN 图片审核
        const val ISBN_ASSESS = "/api/isbn/assess"
        /**
         * The OCR path sits beside the image review endpoint under the same ISBN prefix.
         */
        const val VERSION_PAGE_OCR = "/api/isbn/versionPageOcr"

        // 通用图片上传
        const val UPLOAD_IMAGE = "/api/upload/upload"
        
        // 物流分拣核对
        const val GET_ENABLE_POST_SETTING = "/api/printLogic/getEnablePostSetting"
        
        // 物流分拣核对
        const val PICK_WAIT_PRINT_LIST = "/api/printLogic/pickWaitPrintList"
        
        // 物流分拣核对 - 扫码设置待打单
        const val SCAN_SET_WAIT_PRINT = "/api/printLogic/scanSetWaitPrint"

        /**
         * ERP Android 应用版本
         */
        const val ERP_APP_VERSION = "/api/erp/app/version"
    }
}
