/*
 * Drives the app lock through the UI. It covers switching the lock on from the start page with a
 * code typed twice, unlocking after launch, and locking again after a long time in the background.
 * It also covers the pause after repeated wrong codes and unlocking through the device's biometric
 * prompt. Each test stores a session and the lock settings in Tresor before starting the activity.
 * Tests that move time forward instrument the classes that read the clock, so
 * ShadowSystemClock.advanceBy reaches them.
 */
package de.evmenix.familie

import android.app.KeyguardManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import de.evmenix.familie.daten.Sperrregel
import de.evmenix.familie.daten.Tresor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** The app lock: setting it up on the start page, unlocking, relocking after the background. */
class SperreTest : Basis() {

    private val gruss get() = text(R.string.gruss_hallo, "Anna")
    /**
     * Finds a text field by a label contained in its text and takes the first match.
     */
    private fun feld(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
    /**
     * Scrolls the switch into view before returning it, so clicks and state checks work even when
     * it sits below the visible area.
     */
    private fun schalter() = knopf(text(R.string.sperre_schalter)).also { it.performScrollTo() }

    @Test
    fun sperreEinrichten() {
        gespeicherteSitzung()
        val tresor = Tresor(kontext).apply { erlaubnisGefragt = true }
        starten()
        warte(gruss)
        schalter().performClick()
        // The two entries differ, so the mismatch message shows and no code is stored.
        feld(text(R.string.code_festlegen_feld)).performTextInput("1234")
        feld(text(R.string.code_festlegen_wieder)).performTextInput("1243")
        knopf(text(R.string.code_festlegen_knopf)).performClick()
        warte(text(R.string.code_festlegen_ungleich))
        assertNull(tresor.sperrCode)
        // Only the repeat field is typed into again. The test therefore expects the first entry
        // kept and the repeat field emptied after the mismatch.
        feld(text(R.string.code_festlegen_wieder)).performTextInput("1234")
        knopf(text(R.string.code_festlegen_knopf)).performClick()
        warte(gruss)
        // only the salted hash is stored, and the switch shows the lock on
        assertTrue(tresor.sperreAn)
        // The stored value verifies against the code, yet the digits themselves do not appear in
        // it.
        assertTrue(Sperrregel.hashPasst("1234", tresor.sperrCode))
        assertFalse(tresor.sperrCode!!.contains("1234"))
        schalter().assertIsOn()
        // switching off deletes the code
        schalter().performClick()
        schalter().assertIsOff()
        assertFalse(tresor.sperreAn)
        assertNull(tresor.sperrCode)
    }

    /** Sitzung instrumented, so that its reading of System.currentTimeMillis follows Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = ["de.evmenix.familie.daten.Sitzung"])
    fun entsperrenUndWiederSperren() {
        gespeicherteSitzung()
        // The lock is on with a hashed code before launch, so the first screen is the lock screen.
        Tresor(kontext).apply { erlaubnisGefragt = true; sperreAn = true; sperrCode = Sperrregel.hashErzeugen("1234") }
        val szenario = starten()
        // a fresh start is locked
        warte(text(R.string.sperre_titel))
        // A wrong code shows the error and leaves the lock screen in place.
        feld(text(R.string.sperre_code_feld)).performTextInput("9999")
        knopf(text(R.string.sperre_knopf)).performClick()
        warte(text(R.string.sperre_code_falsch))
        feld(text(R.string.sperre_code_feld)).performTextInput("1234")
        knopf(text(R.string.sperre_knopf)).performClick()
        warte(gruss)
        // a short while in the background: still open
        szenario.moveToState(Lifecycle.State.CREATED)
        szenario.moveToState(Lifecycle.State.RESUMED)
        warte(gruss)
        // Asserts that no node shows the lock title, not just that the greeting is present.
        assertEquals(0, compose.onAllNodesWithText(text(R.string.sperre_titel)).fetchSemanticsNodes().size)
        // five minutes in the background: locked again
        szenario.moveToState(Lifecycle.State.CREATED)
        // Five minutes on the Robolectric clock while in the background are enough to lock again
        // on resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        szenario.moveToState(Lifecycle.State.RESUMED)
        warte(text(R.string.sperre_titel))
    }

    /** Both classes instrumented, so that their reading of the time follows Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = ["de.evmenix.familie.daten.Sitzung", "de.evmenix.familie.ui.ZustaendeKt"])
    fun nachDerPauseEntsperren() {
        gespeicherteSitzung()
        Tresor(kontext).apply { erlaubnisGefragt = true; sperreAn = true; sperrCode = Sperrregel.hashErzeugen("1234") }
        starten()
        // Five wrong codes in a row bring up the pause message.
        repeat(5) {
            feld(text(R.string.sperre_code_feld)).performTextInput("9999")
            knopf(text(R.string.sperre_knopf)).performClick()
        }
        warte(text(R.string.sperre_code_pause))
        // 31 seconds on the clock end the pause, after which the right code is accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        feld(text(R.string.sperre_code_feld)).performTextInput("1234")
        knopf(text(R.string.sperre_knopf)).performClick()
        warte(gruss)
    }

    @Test
    fun geraetSperreEntsperren() { // secure device
        gespeicherteSitzung()
        // No code is stored here, so with the device marked secure the unlock goes through the
        // system prompt.
        Tresor(kontext).apply { erlaubnisGefragt = true; sperreAn = true }
        shadowOf(kontext.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        starten()
        // the prompt comes up by itself; cancelled, the button brings it back
        val prompt = { warteBis { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ShadowBiometricPrompt.getCurrentPrompt() != null } }
        prompt()
        // Cancelling leaves the lock screen, and its button shows the prompt again.
        ShadowBiometricPrompt.cancelCurrentSession()
        warte(text(R.string.sperre_titel))
        knopf(text(R.string.sperre_knopf)).performClick()
        prompt()
        // A successful authentication opens the start page.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        warte(gruss)
    }
}
