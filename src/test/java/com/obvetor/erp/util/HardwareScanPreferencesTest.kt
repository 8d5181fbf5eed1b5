/*
 * Saves scanner settings with HardwareScanPreferences and reads them back. Apart from the custom
 * preset, the preset id decides the actions and extra key, whatever action and extra strings were
 * saved with it.
 */
package com.obvetor.erp.util

import com.obvetor.erp.TestSupport
import com.obvetor.erp.util.HardwareScanPreferences.Preset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareScanPreferencesTest {
    /**
     * enabled is always saved as true, so each read shows only the effect of the preset, action
     * and extra.
     */
    private fun saveAndRead(preset: String, action: String = "", extra: String = ""): HardwareScanPreferences.Config {
        HardwareScanPreferences.save(TestSupport.context, true, preset, action, extra)
        return HardwareScanPreferences.read(TestSupport.context)
    }

    @Test
    fun presetDecidesActionsAndExtraKey() {
        // Before anything is saved, scanning is disabled and the universal preset's actions apply.
        val fresh = HardwareScanPreferences.read(TestSupport.context)
        assertFalse(fresh.enabled)
        assertEquals(Preset.UNIVERSAL.actions, fresh.actions)

        // off keeps enabled true, but it listens for no actions and drops the given extra key.
        val off = saveAndRead("off", "a.b", "k")
        assertTrue(off.enabled)
        assertEquals(emptyList<String>(), off.actions)
        assertEquals("", off.extraKey)

        // Custom actions are split on commas, semicolons, line breaks and spaces. Each is trimmed,
        // empty ones are dropped and case is kept. A blank extra key falls back to barcode_string.
        val custom = saveAndRead("custom", " a.B, c.D;;\ne f.G ", " ")
        assertEquals(listOf("a.B", "c.D", "e", "f.G"), custom.actions)
        assertEquals("barcode_string", custom.extraKey)

        // newland fixes both the action and the extra key, even though empty strings were saved.
        val newland = saveAndRead("newland")
        assertEquals(listOf("nlscan.action.SCANNER_RESULT"), newland.actions)
        assertEquals("SCAN_BARCODE1", newland.extraKey)

        // An unknown preset id reads as universal, but the id itself is kept as saved.
        val unknown = saveAndRead("retired-model")
        assertEquals(Preset.UNIVERSAL.actions, unknown.actions)
        assertEquals("retired-model", unknown.savedPresetId)
    }
}
