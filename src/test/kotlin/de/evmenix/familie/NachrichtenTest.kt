package de.evmenix.familie

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import de.evmenix.familie.daten.Tresor
import de.evmenix.familie.stubs.Dienst
import de.evmenix.familie.stubs.heute
import de.evmenix.familie.stubs.liste
import de.evmenix.familie.stubs.objekt
import de.evmenix.familie.stubs.objekte
import de.evmenix.familie.stubs.tagLang
import de.evmenix.familie.stubs.text
import de.evmenix.familie.stubs.zahlen
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chat with the specialist (read, send with quote and appointment, react) and the weekly availability. */
class NachrichtenTest : Basis() {

    private val fall get() = Dienst.bestand.faelle.getValue(41)
    private fun nachricht(id: Int) = fall.liste("nachrichten").objekte().first { it.getInt("id") == id }
    private fun nachrichtMit(t: String) = fall.liste("nachrichten").objekte().firstOrNull { it.text("text").contains(t) }

    /** Inside from a stored session, past the notification question; answers the key. */
    private fun drin(): String {
        val schluessel = gespeicherteSitzung()
        Tresor(kontext).erlaubnisGefragt = true
        starten()
        warte(text(R.string.gruss_hallo, "Anna"))
        return schluessel
    }

    /** A node whose spoken text (content description) contains [t]. */
    private fun ansage(t: String, nr: Int = 0): SemanticsNodeInteraction {
        warteBis { compose.onAllNodesWithContentDescription(t, substring = true).fetchSemanticsNodes().size > nr }
        return compose.onAllNodesWithContentDescription(t, substring = true)[nr]
    }

    private val eingabe get() = compose.onNode(hasSetTextAction() and hasText(text(R.string.nachricht_feld), substring = true))

    /** Start page → the case's chat row → the thread with the specialist's last seeded message. */
    private fun zumChat() {
        tippe(ansage(text(R.string.chat) + ", Begleiteter"))
        zeige("Der Entwicklungsbericht liegt jetzt in der App.")
    }

    /** Swipes the thread (as a user would) until a bubble with [t] is in view. */
    private fun zeige(t: String) = warteBis {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(t, substring = true)) }.isSuccess
    }

    /** The last node with that spoken text, e.g. the button at the newest bubble. */
    private fun letzte(t: String): SemanticsNodeInteraction {
        val n = compose.onAllNodesWithContentDescription(t).fetchSemanticsNodes().size
        return compose.onAllNodesWithContentDescription(t)[n - 1]
    }

    @Test
    fun chatLesen() {
        drin()
        zumChat()
        // Anna's own message with its quote of the specialist's first one and the specialist's thumbs-up.
        zeige("Danke, wir kommen pünktlich.")
        compose.onNode(hasText("Hallo Frau Berger, der nächste Umgang", substring = true) and hasAnySibling(hasText("Frau Lehmann"))).assertExists()
        ansage("Daumen hoch, 1: Frau Lehmann")
        zeige(text(R.string.dringend_anrufen, "+49 30 1234567"))
        // The server marks the thread read up to the newest message.
        assertEquals(3, fall.objekt("gelesen").optInt("1"))
    }

    @Test
    fun nachrichtSendenMitZitatUndTermin() {
        drin()
        zumChat()
        // Reply to the specialist's last message (the third bubble).
        tippe(letzte("Antworten"))
        ansage("Zitat weglassen")
        eingabe.performTextInput("Danke, wir lesen ihn.")
        // Insert the next appointment (in two days) as its own line.
        tippe(knopf(text(R.string.termin_einfuegen)))
        val tag = tagLang(heute().plusDays(2))
        tippe(ansage("$tag · "))
        eingabe.assertTextContains("Termin: $tag", substring = true)
        tippe(knopf(text(R.string.senden)))

        warteBis { nachrichtMit("Danke, wir lesen ihn.") != null }
        val n = nachrichtMit("Danke, wir lesen ihn.")!!
        assertTrue(n.text("text").contains("\nTermin: $tag"))
        assertEquals(504, n.optInt("termin_id"))
        assertEquals(3, n.optInt("antwort_auf"))
        warte(text(R.string.nachricht_gesendet))
        // The thread reloads with the new bubble; the draft is cleared.
        zeige("Danke, wir lesen ihn.")
        assertEquals(0, compose.onAllNodes(hasSetTextAction() and hasText("Danke, wir lesen ihn.", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun reagieren() {
        drin()
        zumChat()
        // "Reagieren" at the specialist's last message, then the heart.
        tippe(letzte("Reagieren"))
        tippe(ansage("Herz"))
        warteBis { nachricht(3).objekt("reaktionen").liste("herz").zahlen() == listOf(1) }
        ansage("Herz, 1: Anna")
        // Tapping one's own pill takes the reaction back.
        tippe(ansage("Herz, 1: Anna"))
        warteBis { nachricht(3).objekt("reaktionen").liste("herz").length() == 0 }
        warteBis { compose.onAllNodesWithContentDescription("Herz, 1", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun verfuegbarkeitSetzen() {
        drin()
        tippe(knopf(text(R.string.verfuegbarkeit)))
        // Anna's Monday (08:00–12:00): off, on again (9 to 17), then for all working days.
        tippe(ansage("Montag: "))
        tippe(warte(text(R.string.zeit_tag_geht)))
        tippe(warte(text(R.string.zeit_tag_geht)))
        tippe(knopf(text(R.string.zeit_werktage)))
        tippe(knopf(text(R.string.fertig)))
        tippe(knopf(text(R.string.zeit_speichern)))
        tippe(knopf(text(R.string.zeit_mit_ende)))
        tippe(knopf("Urlaub"))
        tippe(knopf(text(R.string.zeit_jetzt_speichern)))
        warte("Danke, deine Zeiten sind gespeichert.")

        // the plan holds for the holiday (Sunday's evening up to 24:00 with it); the usual times stay
        val anna = Dienst.bestand.personen.getValue(1)
        val gemeldet = anna.getJSONObject("gemeldet")
        val slots = gemeldet.getJSONObject("slots")
        listOf("Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag").forEach {
            assertEquals(it, "[[\"09:00\",\"17:00\"]]", slots.getJSONArray(it).toString())
        }
        assertEquals("[[\"09:00\",\"13:00\"]]", slots.getJSONArray("Samstag").toString())
        assertEquals("[[\"18:00\",\"24:00\"]]", slots.getJSONArray("Sonntag").toString())
        assertEquals("urlaub", gemeldet.text("grund"))
        assertEquals(heute().plusDays(1).toString(), gemeldet.text("von"))
        assertEquals(heute().plusDays(15).toString(), gemeldet.text("bis"))
        assertEquals("[[\"08:00\",\"12:00\"]]", anna.getJSONObject("slots").getJSONArray("Montag").toString())
    }

    /** The chat's error paths: a load without network and its retry; a send the server refuses keeps the draft. */
    @Test
    fun chatFehlerwege() {
        val schluessel = drin()
        Dienst.stop()
        tippe(ansage(text(R.string.chat) + ", Begleiteter"))
        warte(text(R.string.nachrichten_ohne_netz))
        Dienst.start()
        Dienst.bestand.schluessel[schluessel] = 1
        tippe(knopf(text(R.string.erneut)))
        zeige("Der Entwicklungsbericht liegt jetzt in der App.")

        // The case is no longer Anna's: the server refuses the message.
        fall.put("eltern", JSONArray().put(2))
        eingabe.performTextInput("Ist das noch da?")
        tippe(knopf(text(R.string.senden)))
        warte(text(R.string.fehler_nicht_da))
        eingabe.assertTextContains("Ist das noch da?", substring = true)
        assertEquals(null, nachrichtMit("Ist das noch da?"))
        knopf(text(R.string.senden)).assertIsEnabled()
    }
}
