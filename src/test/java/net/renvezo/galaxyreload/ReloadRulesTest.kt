/*
 * Pins the pure rules: the statuses from LockedReloadPolicy, the exact record from ReloadTicket,
 * and the brand and SDK test in ReloadFirmware.isCandidate.
 */
package net.renvezo.galaxyreload

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReloadRulesTest {
    @Test
    fun lockedReloadNeedsUserZeroUnlockedSinceBootUnderTheKeyguard() {
        assertNull(LockedReloadPolicy.rejection(0, unlocked = true, interactive = false, keyguard = true))
        // interactive changes nothing while the keyguard shows; it only separates UNLOCKED from
        // SCREEN_OFF.
        assertNull(LockedReloadPolicy.rejection(0, unlocked = true, interactive = true, keyguard = true))
        assertEquals("UNSUPPORTED_USER", LockedReloadPolicy.rejection(10, unlocked = true, interactive = true, keyguard = true))
        assertEquals("LOCKED", LockedReloadPolicy.rejection(0, unlocked = false, interactive = true, keyguard = true))
        assertEquals("UNLOCKED", LockedReloadPolicy.rejection(0, unlocked = true, interactive = true, keyguard = false))
        assertEquals("SCREEN_OFF", LockedReloadPolicy.rejection(0, unlocked = true, interactive = false, keyguard = false))
    }

    @Test
    fun ticketIsTheRecordThatSystemUiReads() {
        // 123_456_789_012L is beyond Int range, so uptime has to stay a Long to print as
        // "123456789012".
        val record = ReloadTicket(42, 0, 123_456_789_012L, "nonce-1").properties()
        assertEquals(
            mapOf("protocol" to "2", "boot" to "42", "user" to "0", "uptime" to "123456789012", "nonce" to "nonce-1"),
            record.stringPropertyNames().associateWith(record::getProperty),
        )
    }

    @Test
    fun firmwareIsASamsungOnSdk36OrLater() {
        assertTrue(ReloadFirmware.isCandidate(36, "samsung"))
        // The manufacturer is compared without regard to case, so "SAMSUNG" passes, and SDK 36 is
        // the lowest level accepted.
        assertTrue(ReloadFirmware.isCandidate(37, "SAMSUNG"))
        assertFalse(ReloadFirmware.isCandidate(35, "samsung"))
        assertFalse(ReloadFirmware.isCandidate(36, "Google"))
        // A null manufacturer is rejected rather than throwing.
        assertFalse(ReloadFirmware.isCandidate(36, null))
    }
}
