/*
 * Checks how HardwareScanIntentParser.extract reads a scan from an Intent. It tries the given key
 * first and then other extras, trims text and decodes byte arrays.
 */
package com.obvetor.erp.util

import android.content.Intent
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareScanIntentParserTest {
    /**
     * Each extra is put as a String or, failing that, as a ByteArray. Any other type fails the
     * cast.
     */
    private fun extract(key: String, vararg extras: Pair<String, Any>): String? {
        val intent = Intent("scan")
        for ((k, v) in extras) if (v is String) intent.putExtra(k, v) else intent.putExtra(k, v as ByteArray)
        return HardwareScanIntentParser.extract(intent, key)
    }

    @Test
    fun findsTheScanInPrimaryThenFallbackKeys() {
        assertEquals("9787020002207", extract("k", "k" to " 9787020002207 ", "data" to "other"))
        // GBK bytes decode back to the same Chinese text.
        assertEquals("ISBN-中文", extract("k", "k" to "ISBN-中文".toByteArray(Charset.forName("GBK"))))
        // A blank value under the given key falls through to another key, here data.
        assertEquals("from-data", extract("k", "k" to "  ", "data" to "from-data"))
        assertEquals("from-barcode", extract("", "barcode" to "from-barcode"))
        // An extra under a name not passed to extract is still found, and it is trimmed too.
        assertEquals("vendor", extract("k", "vendor_raw" to " vendor "))
        // Empty bytes and blank text give null, not an empty string.
        assertNull(extract("k", "k" to ByteArray(0), "blank" to " "))
    }
}
