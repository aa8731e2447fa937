/*
 * Covers case 41's screens: the overview rows, the invitation, the appointment list, cancelling
 * with or without a replacement, answering a reschedule, the calendar hand-off, contact data, and
 * reports with their feedback. Each test enters from a stored session with drin, taps through the
 * UI, and then reads the server's JSON through the fall getter. ersatzGewaehlt leads two tests up
 * to the point where a replacement date has been chosen. PdfOhnePdfium stands in for PdfProcessor
 * so that reports can be opened in Robolectric.
 */
package de.evmenix.familie

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import android.provider.CalendarContract
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.evmenix.familie.daten.Tresor
import de.evmenix.familie.stubs.Dienst
import de.evmenix.familie.stubs.heute
import de.evmenix.familie.stubs.liste
import de.evmenix.familie.stubs.objekte
import de.evmenix.familie.stubs.tagLang
import de.evmenix.familie.stubs.text
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** One's cases: overview, invitation, appointments, cancelling, contact, reports. */
class FallTest : Basis() {

    /**
     * Read afresh on each access, so assertions see the server's current case.
     */
    private val fall get() = Dienst.bestand.faelle.getValue(41)
    /**
     * Throws NoSuchElementException if the appointment id is missing.
     */
    private fun termin(id: Int) = fall.liste("termine").objekte().first { it.getInt("id") == id }

    /** Inside from a stored session, past the notification question. */
    private fun drin() {
        gespeicherteSitzung()
        Tresor(kontext).erlaubnisGefragt = true
        starten()
        warte(text(R.string.gruss_hallo, "Anna"))
    }

    /** A row whose spoken text replaces its texts (Zeile with ansage). */
    private fun ansage(t: String): SemanticsNodeInteraction {
        warteBis { compose.onAllNodesWithContentDescription(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithContentDescription(t, substring = true).onFirst()
    }

    /**
     * Takes the first text field whose label contains the given text.
     */
    private fun feld(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()

    /**
     * Opens the appointments through the row whose description begins with "<appointments>, ".
     */
    private fun termine() = tippe(ansage(text(R.string.termine) + ", "))

    /**
     * Waits until no node shows exactly t.
     */
    private fun weg(t: String) = warteBis { compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    @Test
    fun uebersichtZeigtDieFaelle() {
        drin()
        warte("Begleiteter Umgang")
        warte("Mia (7), Ben (4)")
        // The row's description joins the section, the case title, the children and the
        // next-appointment title in this order.
        ansage("${text(R.string.termine)}, Begleiteter Umgang, Mia (7), Ben (4), ${text(R.string.naechster_titel)}")
        ansage("${text(R.string.berichte)}, Begleiteter Umgang, Mia (7), Ben (4), 2")
        ansage(kontext.resources.getQuantityString(R.plurals.nachrichten_neu, 1, 1))
        // the start page reports that it was seen
        warteBis { Dienst.bestand.personen.getValue(1).has("gesehen") }
    }

    @Test
    fun familieEinladenOhneFachstelle() {
        // Anna, without a specialist service, is alone in her case and has not invited anyone yet
        Dienst.bestand.personen.getValue(1).put("ohne_fachstelle", true)
        // Person 1 is the only parent of the case, so the start page offers to invite someone.
        fall.put("eltern", JSONArray().put(1))
        drin()
        warte(text(R.string.start_ohne_satz))
        tippe(knopf(text(R.string.einladung_erzeugen)))
        warteBis { fall.has("einladung") }
        val code = fall.getJSONObject("einladung").getString("code")
        // The code is shown with a space after its first three characters; for example "ABC123"
        // appears as "ABC 123".
        warte(code.take(3) + " " + code.drop(3))
        tippe(knopf(text(R.string.einladung_schicken)))
        val teilen = shadowOf(kontext as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, teilen.action)
        // The typed getParcelableExtra returns the wrapped send intent, whose text must contain
        // the grouped code.
        val inhalt = teilen.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(inhalt, inhalt.contains(code.take(3) + " " + code.drop(3)))
    }

    @Test
    fun termineEinesFalls() {
        drin()
        termine()
        warte(text(R.string.naechster_titel))
        warte("Anderer Raum: Raum 3")
        warte(text(R.string.weitere_titel))
        // Tapping the line for three earlier appointments opens them, so past entries and their
        // status become visible.
        tippe(warte(text(R.string.fruehere, 3)))
        warte("Stattgefunden")
        tippe(warte("Elterngespräch"))
        warte(text(R.string.ort, "Büro Lindenstraße 4"))
    }

    @Test
    fun terminAbsagen() {
        drin()
        termine()
        tippe(knopf(text(R.string.ich_kann_nicht)))
        feld(text(R.string.absage_grund)).performTextInput("Mia ist krank")
        tippe(knopf(text(R.string.nur_absagen)))
        warte("Die Absage ist angekommen.")
        // Appointment 504 is the one the cancel button acts on; the server stores both the status
        // and the reason.
        assertEquals("abgesagt", termin(504).text("status"))
        assertEquals("Mia ist krank", termin(504).getJSONObject("absage").text("grund"))
        // once the list has reloaded, the chat lists it among the open requests, below the thread
        warte("Abgesagt")
        tippe(knopf("‹ " + text(R.string.zurueck)))
        tippe(ansage(text(R.string.chat) + ", Begleiteter"))
        // Retries until the chat's list can scroll to the cancellation line, which appears only
        // after the list has reloaded.
        warteBis { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("· Absage: Absage ", substring = true)) }.isSuccess }
    }

    /** Up to the check of the first suggested replacement date. */
    private fun ersatzGewaehlt() {
        drin()
        termine()
        tippe(knopf(text(R.string.ich_kann_nicht)))
        feld(text(R.string.absage_grund)).performTextInput("Wir sind verreist")
        tippe(knopf(text(R.string.anderen_zeitpunkt)))
        warte(text(R.string.ersatz_vorschlaege))
        // Picks the first suggested date at 15:00.
        tippe(warte(", 15:00 Uhr"))
        // Only waits for the send button without tapping it; the calling test decides what happens
        // next.
        knopf(text(R.string.vorschlag_senden))
    }

    @Test
    fun ersatzterminVorschlagen() {
        ersatzGewaehlt()
        tippe(knopf(text(R.string.vorschlag_senden)))
        warte("Die Absage und dein Vorschlag sind angekommen.")
        // Exactly one proposal may exist; it replaces 504 at 15:00, and 504 itself is cancelled.
        val vorschlag = fall.liste("termine").objekte().single { it.text("status") == "vorschlag" }
        assertEquals(504, vorschlag.getInt("ersatz_fuer"))
        assertEquals("15:00", vorschlag.text("start"))
        assertEquals("abgesagt", termin(504).text("status"))
    }

    @Test
    fun ersatzSchonOffen() { // the "ersatz_offen" answer
        ersatzGewaehlt()
        // meanwhile a replacement for another appointment was asked for
        synchronized(Dienst.bestand) {
            // A copy of 505 made through its JSON text, given id 900 and the status "vorschlag",
            // makes the server see an open replacement already.
            fall.liste("termine").put(JSONObject(termin(505).toString()).put("id", 900).put("status", "vorschlag"))
        }
        tippe(knopf(text(R.string.vorschlag_senden)))
        warte(text(R.string.ersatz_offen))
        // back at the options; another proposal cannot be made, cancelling alone still can
        knopf(text(R.string.anderen_zeitpunkt)).assertIsNotEnabled()
        assertEquals("geplant", termin(504).text("status"))
        tippe(knopf(text(R.string.nur_absagen)))
        warte("Die Absage ist angekommen.")
    }

    @Test
    fun umplanungBeantworten() {
        drin()
        termine()
        warte(text(R.string.umplanung_satz))
        tippe(knopf(text(R.string.passt)))
        // The confirmation names the new date, ten days ahead, formatted with tagLang.
        warte("✓ Der Termin ist verlegt: ${tagLang(heute().plusDays(10))}, 16:00 - 17:30 Uhr.")
        // Accepting removes the reschedule request and moves appointment 505 to the new date with
        // the status "verschoben".
        warteBis { fall.liste("umplanungen").length() == 0 }
        assertEquals("verschoben", termin(505).text("status"))
        assertEquals(heute().plusDays(10).toString(), termin(505).text("datum"))
        weg(text(R.string.umplanung_satz))
        warte("Verschoben")
    }

    @Test
    fun terminInDenKalender() {
        drin()
        termine()
        tippe(knopf(text(R.string.in_den_kalender)))
        val i = shadowOf(kontext as Application).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, i.data)
        assertEquals("Begleiteter Umgang", i.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Familienzentrum Nord, Raum 3", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // The expected start is 15:00 Berlin time two days ahead, as epoch milliseconds. Because
        // getLongExtra defaults to 0, a missing extra fails the assertion.
        val beginn = heute().plusDays(2).atTime(15, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli()
        assertEquals(beginn, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun kontaktAendern() {
        drin()
        tippe(knopf(text(R.string.kontaktdaten)))
        warte("0151 2345678")
        // Replaces the phone number; the email that was not touched must stay unchanged on the
        // server.
        feld(text(R.string.kontakt_telefon)).performTextReplacement("0151 999")
        tippe(knopf(text(R.string.kontakt_senden)))
        warte(text(R.string.kontakt_geprueft))
        val k = Dienst.bestand.personen.getValue(1).getJSONObject("kontakt")
        assertEquals("0151 999", k.text("telefon"))
        assertEquals("anna.berger@example.org", k.text("email"))
    }

    @Test
    @Config(shadows = [PdfOhnePdfium::class])
    fun berichtLesen() {
        drin()
        tippe(ansage(text(R.string.berichte) + ", "))
        warte("Entwicklungsbericht 2. Halbjahr")
        warte("Der Bericht ist fertig. Rückfragen gern hier.")
        warte("Frau Lehmann · Anmerkung · ${heute().minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}, 14:00 Uhr")
        tippe(knopf(text(R.string.bericht_lesen)))
        ansage(text(R.string.bericht_seite, 1, 1))
        val cache = File(kontext.cacheDir, "berichte")
        // While the report is open, exactly one file is cached.
        assertEquals(1, cache.listFiles().orEmpty().size)
        // leaving closes the document and deletes the file
        tippe(knopf("‹ " + text(R.string.zurueck)))
        warte(text(R.string.bericht_lesen))
        assertEquals(0, cache.listFiles().orEmpty().size)
    }

    @Test
    fun rueckmeldungZumBericht() {
        drin()
        tippe(ansage(text(R.string.berichte) + ", "))
        tippe(knopf(text(R.string.bericht_sagen)))
        tippe(warte(text(R.string.bericht_aenderung)))
        tippe(knopf("Stand"))
        feld(text(R.string.bericht_feld)).performTextInput("Bitte den Stand ergänzen.")
        tippe(knopf(text(R.string.rueckmeldung_senden)))
        warte(text(R.string.bericht_rueckmeldung_ok))
        warte("${text(R.string.blase_sie)} · Änderungswunsch · Zu: Stand · ")
        // Report 72's thread must hold exactly one entry: the change request with its text.
        val faden = fall.liste("berichte").objekte().first { it.getInt("id") == 72 }.liste("faden").objekte()
        assertEquals("aenderung", faden.single().text("art"))
        assertEquals("Bitte den Stand ergänzen.", faden.single().text("text"))
    }
}

/**
 * Stand-in for the native PDF library (pdfium) that Robolectric lacks, for PdfRenderer: reads the
 * page count and size from the PDF's text and draws nothing. Not part of the app.
 */
@Implements(PdfProcessor::class, isInAndroidSdk = false)
class PdfOhnePdfium {
    /**
     * Zero until create has read a file.
     */
    private var seiten = 0
    /**
     * A4 in PDF points, kept when the file has no MediaBox starting at 0 0.
     */
    private var masse = 595 to 842

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // Reads the whole descriptor; ISO_8859_1 keeps one character per byte, so the regexes can
        // scan binary files.
        val pdf = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // Anything without the PDF header makes opening fail with an IOException.
        if (!pdf.startsWith("%PDF-")) throw IOException("kein PDF")
        // Counts page objects; the lookahead leaves out "/Type /Pages", the page tree node.
        seiten = Regex("/Type\\s*/Page\\b(?!s)").findAll(pdf).count()
        // Only the first MediaBox of the form "[0 0 w h]" sets the size for every page.
        Regex("/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)").find(pdf)?.let { masse = it.groupValues[1].toInt() to it.groupValues[2].toInt() }
    }

    @Implementation fun getNumPages() = seiten
    @Implementation fun getPageWidth(nr: Int) = masse.first
    @Implementation fun getPageHeight(nr: Int) = masse.second
    @Implementation fun retainPage(nr: Int) {}
    @Implementation fun releasePage(nr: Int) {}
    @Implementation fun ensurePdfDestroyed() {}
    /**
     * Draws nothing, so rendered bitmaps stay blank; tests check page counts and texts, not
     * pixels.
     */
    @Implementation
    fun renderPage(nr: Int, b: Bitmap, r: Rect?, m: Matrix?, p: RenderParams?, f: Boolean) {}
}
