package com.obvetor.erp.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PrinterConfigStoreTest {
    @Test
    fun splitsHostAndPortWithDefaults() {
        assertEquals("192.168.1.9" to "5001", PrinterConfigStore.parseHostPort(" 192.168.1.9:5001 "))
        assertEquals("[::1]" to "13528", PrinterConfigStore.parseHostPort("[::1]:13528"))
        for (bad in listOf("printer", "printer:", ":5001", "")) {
            assertEquals(bad, "127.0.0.1" to "5000", PrinterConfigStore.parseHostPort(bad))
        }
    }
}
