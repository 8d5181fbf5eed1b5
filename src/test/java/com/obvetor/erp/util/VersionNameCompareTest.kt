/*
 * Checks that VersionNameCompare orders version names segment by segment as numbers. 1.10 is above
 * 1.9, trailing zero segments and a leading v are ignored, and 2-beta sorts below 2.0.1.
 */
package com.obvetor.erp.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionNameCompareTest {
    @Test
    fun ordersSegmentsNumerically() {
        assertTrue(VersionNameCompare.compare("1.10", "1.9") > 0)
        assertEquals(0, VersionNameCompare.compare("1.2", "1.2.0"))
        assertEquals(0, VersionNameCompare.compare("v3.1", "3.1"))
        assertTrue(VersionNameCompare.compare("2-beta", "2.0.1") < 0)
        // isLocalAtLeast counts an equal version as up to date.
        assertTrue(VersionNameCompare.isLocalAtLeast("3.1", "3.1"))
        assertFalse(VersionNameCompare.isLocalAtLeast("3.1", "3.2"))
    }
}
