/*
 * Checks Sperrregel's code hash and when it decides to lock.
 */
package de.evmenix.familie.daten

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SperrregelTest {
    @Test
    fun codeHashPasstNurZumEigenenCode() {
        val gespeichert = Sperrregel.hashErzeugen("1234")
        assertTrue(Sperrregel.hashPasst("1234", gespeichert))
        assertFalse(Sperrregel.hashPasst("4321", gespeichert))
        // A missing or unreadable stored value never matches.
        assertFalse(Sperrregel.hashPasst("1234", null))
        assertFalse(Sperrregel.hashPasst("1234", "kaputt"))
        assertFalse(Sperrregel.hashPasst("1234", "%%%:%%%"))
    }

    @Test
    fun sperrtNachFrischemStartOderLangerPause() {
        assertTrue(Sperrregel.mussSperren(true, true, null, 0))
        // With the first flag false nothing locks, even on a fresh start.
        assertFalse(Sperrregel.mussSperren(false, true, null, 0))
        assertFalse(Sperrregel.mussSperren(true, false, null, 0))
        // One millisecond short of HINTEN_HOECHSTENS_MS in the background keeps the app open;
        // exactly that long locks it.
        assertFalse(Sperrregel.mussSperren(true, false, 1_000, 1_000 + Sperrregel.HINTEN_HOECHSTENS_MS - 1))
        assertTrue(Sperrregel.mussSperren(true, false, 1_000, 1_000 + Sperrregel.HINTEN_HOECHSTENS_MS))
    }
}
