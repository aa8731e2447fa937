/*
 * Checks the pure rules behind the start and case pages, then drives the launched app against the
 * stub server to see those rules on screen. The pure checks call Startregeln and Handlungen
 * directly. The screen checks store a session with drin(), launch with starten() and wait for
 * texts with warte(). The last test swaps the stub server for its own HttpServer on the same port,
 * so Dienst must be stopped first. After that server stops, it checks the same call again.
 */
package de.evmenix.familie

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Handlungen
import de.evmenix.familie.daten.NaechsterKurz
import de.evmenix.familie.daten.Startregeln
import de.evmenix.familie.daten.Tresor
import de.evmenix.familie.daten.Verbindung
import de.evmenix.familie.stubs.Dienst
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the case pages rest on: start page rules, appointment actions, offline stand, refusals. */
class RegelnTest : Basis() {

    /**
     * Formatted from the greeting resource on each access; several tests wait for it as the sign
     * that the start page is showing.
     */
    private val gruss get() = text(R.string.gruss_hallo, "Anna")

    /**
     * Stores a session and sets erlaubnisGefragt before any launch, so the permission question
     * counts as already asked.
     */
    private fun drin() = gespeicherteSitzung().also { Tresor(kontext).erlaubnisGefragt = true }

    @Test
    fun startregeln() {
        // The weekday is given in full, and terminKurz cuts it to its first two letters, so
        // Sonntag becomes So.
        val n = NaechsterKurz("22.07.2026", "Sonntag", "15:00 - 16:30", "Umgang", "Raum 2", "2026-07-22")
        // hilfeform and bereich carry surrounding spaces, and the assertions below expect trimmed
        // results: the head shows SPF-Hilfe and " SPF " still gives Familienhilfe.
        val f = FallKurz(7, "Familie B", "Mutter", "", n, 1, 0, hilfeform = " SPF-Hilfe ", kinder = "Mia", bereich = " SPF ")
        // The head takes hilfeform first with kinder as its second part. A blank hilfeform moves
        // kinder to the front with null after it. With both empty, the fallback argument "ohne"
        // stands alone.
        assertEquals(Startregeln.Kopf("SPF-Hilfe", "Mia"), Startregeln.kopf(f, "ohne"))
        assertEquals(Startregeln.Kopf("Mia", null), Startregeln.kopf(f.copy(hilfeform = " "), "ohne"))
        assertEquals(Startregeln.Kopf("ohne", null), Startregeln.kopf(f.copy(hilfeform = "", kinder = ""), "ohne"))
        // A matching bereich decides the tone. An empty bereich leaves it to hilfeform, so
        // Begleiteter Umgang gives Umgang. An unknown non-empty bereich like "xy" gives Neutral
        // even when hilfeform is Umgang.
        assertEquals(Startregeln.Ton.Familienhilfe, Startregeln.ton(f))
        assertEquals(Startregeln.Ton.Umgang, Startregeln.ton(f.copy(bereich = "", hilfeform = "Begleiteter Umgang")))
        assertEquals(Startregeln.Ton.Neutral, Startregeln.ton(f.copy(bereich = "xy", hilfeform = "Umgang")))
        // Short weekday, the display date, then " · " and the time; with an empty time the
        // separator is dropped as well.
        assertEquals("So, 22.07.2026 · 15:00 - 16:30", Startregeln.terminKurz(n))
        assertEquals("So, 22.07.2026", Startregeln.terminKurz(n.copy(zeit = "")))
        assertNull(Startregeln.chatZahl(f))
        // A single case yields its id 7; as soon as there are two cases the result is null.
        assertEquals(7, Startregeln.verfuegbarkeitFall(listOf(f)))
        assertNull(Startregeln.verfuegbarkeitFall(listOf(f, f.copy(id = 8))))
        // The name is trimmed before formatting, and a name of only spaces falls back to the plain
        // greeting.
        assertEquals("Hallo Anna", Startregeln.gruss(" Anna ", { "Hallo $it" }, "Hallo"))
        assertEquals("Hallo", Startregeln.gruss("  ", { "Hallo $it" }, "Hallo"))
    }

    @Test
    fun handlungenEinesTermins() {
        // reason and time steps of a cancellation with a replacement date
        assertFalse(Handlungen.grundReicht(" a b "))
        assertTrue(Handlungen.grundReicht("a b c"))
        // 14:07 is 847 minutes, and one step forward lands on 855, which is 14:15. Starting at
        // 1320, when the last argument is also 1320, the result stays 1320 instead of going past
        // it.
        assertEquals(14 * 60 + 15, Handlungen.schritt(14 * 60 + 7, 1, 360, 1320))
        assertEquals(1320, Handlungen.schritt(1320, 1, 360, 1320))
        // "24:00" is accepted as 1440, the end of the day, but any later time such as "24:15" is
        // rejected with null.
        assertEquals(1440, Handlungen.minuten("24:00"))
        assertNull(Handlungen.minuten("24:15"))
        // A week is added across a year change, and tagKurz writes a two-letter weekday with day
        // and month followed by a dot.
        assertEquals(LocalDate.of(2026, 1, 2), Handlungen.eineWocheSpaeter("2025-12-26"))
        assertEquals("Fr 26.12.", Handlungen.tagKurz(LocalDate.of(2025, 12, 26)))
        // a coming appointment offers cancelling and the calendar, an earlier one nothing
        drin()
        starten()
        val termine = text(R.string.termine) + ", "
        // Waits up to ten seconds for a node whose content description contains the Termine label
        // and a comma, then opens the first such node.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(termine, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(termine, substring = true).onFirst().performScrollTo().performClick()
        warte("Elterngespräch").performScrollTo().performClick()
        warte(text(R.string.ort, "Büro Lindenstraße 4"))
        // This appointment page shows each of the two actions exactly twice, and the counts pin
        // that down.
        compose.onAllNodesWithText(text(R.string.ich_kann_nicht)).assertCountEquals(2)
        compose.onAllNodesWithText(text(R.string.in_den_kalender)).assertCountEquals(2)
        // Only clickable nodes with the back arrow and label match, and the first of them leads
        // back to the case.
        compose.onAllNodes(hasClickAction() and hasText("‹ " + text(R.string.zurueck))).onFirst().performClick()
        // The earlier-appointments entry is formatted with the count 3.
        warte(text(R.string.fruehere, 3)).performScrollTo().performClick()
        warte("Stattgefunden")
        // The past appointment's label is shown, but no clickable node carries it, so earlier
        // appointments offer no action.
        compose.onAllNodes(hasClickAction() and hasText("Stattgefunden")).assertCountEquals(0)
    }

    @Test
    fun ohneNetzDerGemerkteStand() {
        drin()
        starten().use {
            warte(gruss)
            // The first activity is closed by use only after Tresor holds a stored "start" stand,
            // so the second launch has a copy to fall back on.
            warteBis { Tresor(kontext).stand("start") != null }
        }
        // With the stub server stopped, the second launch cannot reach any server.
        Dienst.stop()
        starten()
        // Formatted with an empty value and stripped of the trailing period, the message keeps
        // only its fixed text, because the test does not know the stored stand's value.
        warte(text(R.string.ohne_netz_stand, "").trimEnd('.'))
        warte("Mia (7), Ben (4)")
        warte(gruss)
    }

    @Test
    fun schluesselGiltNichtMehr() {
        // 401: the key no longer holds, so the app signs out (410: AnmeldenTest.traegerEingestellt)
        drin()
        // Every key is removed on the server side while holding bestand's monitor, so the session
        // stored by drin() is refused on the next call.
        synchronized(Dienst.bestand) { Dienst.bestand.schluessel.clear() }
        starten()
        // The sign-out shows as the key being erased from Tresor and the page for entering one's
        // details appearing.
        warteBis { Tresor(kontext).schluessel == null }
        warte(text(R.string.me_angaben_titel))
    }

    @Test
    fun verbindungDeutetDieAntworten() {
        Dienst.stop()
        // Binds the port Dienst used, which is free only because Dienst was stopped on the line
        // before.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", Dienst.PORT), 0)
        server.createContext("/familie/v1/") { ex ->
            val (code, inhalt) = when (ex.requestURI.path.substringAfterLast('/')) {
                "a401" -> 401 to ""
                "a410" -> 410 to "{}"
                "a429" -> 429 to ""
                "a404" -> 404 to ""
                "a500" -> 500 to "{\"x\":1}"
                "wort" -> 401 to "{\"fehler\":\"gesperrt\"}"
                else -> 200 to "[1,2]"
            }
            val bytes = inhalt.toByteArray()
            // A length of -1 tells HttpServer that no body follows; otherwise the exact byte count
            // is announced.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val v = Verbindung(Verbindung.ZENTRALE, true)
        // The answer is cast straight to Fehler, so an unexpected Ok fails with a
        // ClassCastException rather than an assertion message.
        fun wort(pfad: String) = (runBlocking { v.get(pfad, "k", true) } as Verbindung.Antwort.Fehler).wort
        try {
            // Each status maps to its own word, and 500 with a body lacking "fehler" gives
            // "unbekannt".
            assertEquals("abgemeldet", wort("a401"))
            assertEquals("eingestellt", wort("a410"))
            assertEquals("zu_viele", wort("a429"))
            assertEquals("adresse", wort("a404"))
            assertEquals("unbekannt", wort("a500"))
            // A "fehler" field in the body wins over the status's own word: 401 with "gesperrt"
            // gives "gesperrt", not "abgemeldet".
            assertEquals("gesperrt", wort("wort"))
            // Any other last path segment gets 200 with the bare array [1,2], which the test
            // expects inside ok.json under the key "liste".
            val ok = runBlocking { v.post("liste", "k", JSONObject()) } as Verbindung.Antwort.Ok
            assertEquals(2, ok.json.getJSONArray("liste").length())
        } finally {
            server.stop(0)
        }
        // With the server stopped, the same path that gave "abgemeldet" now gives "kein_netz".
        assertEquals("kein_netz", wort("a401"))
    }
}
