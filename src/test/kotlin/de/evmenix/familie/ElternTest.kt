/*
 * Drives the parents' space of case 41 through the Compose UI and checks the result in
 * Dienst.bestand, the data the test server holds. Each test signs in from a stored session with
 * drin, then reaches the space with zumRaum, taps through it and asserts on the room JSON. The
 * getters at the top read that JSON afresh on every access, so assertions see what the app's
 * requests have written by then. Changes made by a test itself go through amServer. Picker results
 * and share sheets are driven through Robolectric shadows, and waehle needs the scenario that drin
 * returns.
 */
package de.evmenix.familie

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import de.evmenix.familie.daten.Anhaenge
import de.evmenix.familie.daten.Elternregeln
import de.evmenix.familie.daten.Tresor
import de.evmenix.familie.stubs.Dienst
import de.evmenix.familie.stubs.iso
import de.evmenix.familie.stubs.jetzt
import de.evmenix.familie.stubs.liste
import de.evmenix.familie.stubs.objekt
import de.evmenix.familie.stubs.objekte
import de.evmenix.familie.stubs.pdf
import de.evmenix.familie.stubs.text
import de.evmenix.familie.stubs.zahlen
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The parents' space, reached from the overview's parents' block, and the Elternregeln branches it shows. */
class ElternTest : Basis() {

    /**
     * Read afresh on each access, not cached, so every assertion and warteBis sees the room as it
     * is at that moment; getValue throws if case 41 is absent.
     */
    private val raum get() = Dienst.bestand.faelle.getValue(41).objekt("raum")
    /**
     * The room's moderation object, where invitations ("einladung") and open moderator proposals
     * ("offen") appear and disappear.
     */
    private val mod get() = raum.objekt("moderation")
    /**
     * first with a predicate throws NoSuchElementException when no entry has that id, so a missing
     * entry fails the test at once.
     */
    private fun eintrag(id: Int) = raum.liste("eintraege").objekte().first { it.getInt("id") == id }
    /**
     * Proposal 9 is the one several tests decline, take over or withdraw, and then read back by
     * its status.
     */
    private fun vorschlag9() = raum.liste("vorschlaege").objekte().first { it.getInt("id") == 9 }
    /**
     * Runs a test's own change to the server data while holding Dienst.bestand's monitor, so it
     * cannot interleave with other code that locks the same object.
     */
    private fun amServer(aendern: () -> Unit) = synchronized(Dienst.bestand) { aendern() }

    /** FileProvider keeps its roots in a static cache: drop the last test's data folder. */
    @Before
    fun dateiWurzelnVergessen() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Sets erlaubnisGefragt before starting so the permission question is treated as already
     * asked. It returns the scenario because waehle needs the running activity.
     */
    private fun drin(): ActivityScenario<MainActivity> {
        gespeicherteSitzung()
        Tresor(kontext).erlaubnisGefragt = true
        val s = starten()
        // The greeting for Anna is the sign that the overview has loaded; taps before it could
        // find no rows.
        warte(text(R.string.gruss_hallo, "Anna"))
        return s
    }

    /** Overview → the parents' block's chat row → the parents' space, loaded. */
    private fun zumRaum() {
        // The row is found by its content description, "<chat>, <parents' title>", because a row
        // with a spoken text carries its texts there.
        tippe(ansage(text(R.string.chat) + ", " + text(R.string.eltern_titel)))
        // The history button appears only once the space has loaded, so later lookups do not run
        // against the overview.
        warte(text(R.string.eltern_verlauf))
    }

    /**
     * Substring match: a row's description only has to contain t. When several rows match, the
     * first one is taken.
     */
    private fun ansage(t: String): SemanticsNodeInteraction {
        warteBis { compose.onAllNodesWithContentDescription(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithContentDescription(t, substring = true).onFirst()
    }

    /**
     * Mostly used to prove that something is absent, by expecting 0. Partial matches count too.
     */
    private fun anzahl(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().size

    /** Scrolls the page's list to the entry or event that shows [t]. */
    private fun zeige(t: String) {
        // The scroll is retried until it succeeds, because the entry may exist only after the list
        // has loaded. runCatching turns a "node not found" into another try instead of a test
        // error.
        warteBis { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(t, substring = true)) }.isSuccess }
        warte(t)
    }

    /** The bubble button [wort] (Reagieren, Antworten, Melden) of another's entry showing [t]: it follows the bubble. */
    private fun knopfAn(wort: String, t: String): SemanticsNodeInteraction {
        // The button is found by tree order. For example, with nodes [Antworten, "Toll! Ich
        // bringe…", Antworten], i is 1 and the node at index 2, the button after that bubble, is
        // returned. If no text node matches, i is -1 and index 0 is returned.
        zeige(t)
        val alle = compose.onAllNodes(hasContentDescription(wort) or hasText(t, substring = true))
        val i = alle.fetchSemanticsNodes().indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { t in it.text } == true }
        return alle[i + 1]
    }

    /** Picks [datei] in the system picker: "Anhang" → "Datei wählen", the picker's answer delivered as a content:// of the FileProvider. */
    private fun waehle(s: ActivityScenario<MainActivity>, datei: File) {
        // Two taps open the system picker: first the attachment button, then the file choice.
        tippe(knopf(text(R.string.eltern_anhang)))
        tippe(knopf(text(R.string.eltern_datei_waehlen)))
        s.onActivity { a ->
            val sa = shadowOf(a)
            // The request the app started for a result; the assertion checks it is a document
            // picker.
            val anfrage = sa.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, anfrage.intent.action)
            val uri = Anhaenge.uriFuer(a, datei)
            // Robolectric's resolver reads a content:// only from a registered stream
            shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { datei.inputStream() }
            // Hands the URI back to the activity as a successful picker result.
            sa.receiveResult(anfrage.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * mkdirs runs before resolve so files can be written at once. imCache("") is the folder
     * itself, which tests list to count cached files.
     */
    private fun imCache(name: String) = File(kontext.cacheDir, "berichte").apply { mkdirs() }.resolve(name)

    /** The text a share sheet was opened with. */
    private fun geteilt(): Intent {
        // Polls the application's started activities until one appears. The outer intent must be a
        // chooser, and the intent it wraps in EXTRA_INTENT is returned for checking.
        var i: Intent? = null
        warteBis { i = shadowOf(kontext as android.app.Application).nextStartedActivity; i != null }
        assertEquals(Intent.ACTION_CHOOSER, i!!.action)
        @Suppress("DEPRECATION")
        return i!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun raumLesen() {
        drin()
        // The overview row announces the space's state plus a count of new messages; here the
        // plural is formatted for exactly 1.
        ansage(text(R.string.eltern_kurz_liest_mit) + ", " + kontext.resources.getQuantityString(R.plurals.nachrichten_neu, 1, 1))
        zumRaum()
        warte(text(R.string.eltern_satz_mitlesen))
        // The plural eltern_heute is formatted for 5, as the page shows it on opening.
        warte(kontext.resources.getQuantityString(R.plurals.eltern_heute, 5, 5))
        zeige("Die Fachkraft liest mit.")
        zeige("Mia hat am Wochenende ihr Schwimmabzeichen gemacht!")
        zeige("Toll! Ich bringe am Donnerstag das Handtuch mit.")
        zeige(text(R.string.eltern_ereignis_bitte, "Tom"))
        zeige("Bitte denken Sie beide an die Impfpässe.")
        zeige("Urkunde Schwimmabzeichen.pdf")
        // opening the space marks everything as read
        warteBis { raum.objekt("gelesen").optInt("1") == 4 }
    }

    @Test
    fun andererElternteilAnfragen() {
        // The space is switched off before the app starts, so the overview shows the offer to
        // invite the other parent instead of the chat row.
        amServer { raum.put("an", false) }
        drin()
        tippe(knopf(text(R.string.link_schicken)))
        val link = geteilt().getStringExtra(Intent.EXTRA_TEXT)!!
        // The link must start with the share text formatted with an empty value and must end in
        // "/me".
        assertTrue(link, link.startsWith(text(R.string.link_schicken_text, "")) && link.endsWith("/me"))
        tippe(knopf(text(R.string.chat_anfragen)))
        tippe(knopf(text(R.string.chat_anfragen_ja)))
        warte("Die Anfrage ist unterwegs.")
        // After the confirmation the server has switched the space on, and person 1 is the only
        // one who has agreed.
        assertTrue(raum.optBoolean("an"))
        assertEquals(listOf(1), raum.liste("zugestimmt").zahlen())
        tippe(knopf(text(R.string.ok)))
        // The overview row now reports that the space is waiting for the other parent.
        ansage(text(R.string.eltern_kurz_wartet))
    }

    @Test
    fun zustimmungZuruecknehmenUndGeben() {
        drin()
        zumRaum()
        tippe(knopf(text(R.string.eltern_zuruecknehmen)))
        tippe(knopf(text(R.string.eltern_zuruecknehmen_ja)))
        // Withdrawing consent removes person 1 from "zugestimmt"; the page then asks for consent
        // again and names Tom.
        warteBis { 1 !in raum.liste("zugestimmt").zahlen() }
        warte(text(R.string.eltern_zustimmung_text, "Tom"))
        tippe(knopf(text(R.string.eltern_zustimmen)))
        warteBis { 1 in raum.liste("zugestimmt").zahlen() }
        // The withdraw button being back shows that consent was given again.
        knopf(text(R.string.eltern_zuruecknehmen))
    }

    @Test
    fun stufeUndVorschlaege() {
        drin()
        zumRaum()
        zeige(text(R.string.eltern_ereignis_frage))
        // Declining the proposal shown as an event sets proposal 9 to "abgelehnt" on the server.
        tippe(knopf(text(R.string.eltern_absage)))
        warteBis { vorschlag9().text("status") == "abgelehnt" }
        zeige(text(R.string.eltern_ereignis_abgelehnt))
        // the level buttons sit in the chat with the specialist
        tippe(knopf("‹ " + text(R.string.zurueck)))
        // The chat with the specialist is the row whose description contains "Chat, Begleiteter".
        tippe(ansage(text(R.string.chat) + ", Begleiteter"))
        tippe(knopf(text(R.string.eltern_knopf_indirekt)))
        tippe(knopf(text(R.string.eltern_waehlen_ja)))
        // The indirect level is stored as "freigabe".
        warteBis { raum.text("stufe") == "freigabe" }
        warte(text(R.string.eltern_knopf_gilt, text(R.string.eltern_knopf_indirekt_zeile)))
        // loosening is only proposed to the other parent
        tippe(knopf(text(R.string.eltern_knopf_ohne)))
        warte(text(R.string.eltern_waehlen_lockern))
        // Choosing "ohne" goes through a confirmation that proposes loosening. It creates an open
        // proposal from person 1 for "ohne", while the stored level stays "freigabe" (checked
        // below).
        tippe(knopf(text(R.string.eltern_waehlen_vorschlagen)))
        warteBis { raum.liste("vorschlaege").objekte().any { it.optInt("von") == 1 && it.text("status") == "offen" && it.text("stufe") == "ohne" } }
        zeige(text(R.string.eltern_ereignis_eigener))
        assertEquals("freigabe", raum.text("stufe"))
    }

    @Test
    fun senden() {
        drin()
        zumRaum()
        // Opens a reply to Tom's entry, so the new entry must point back to entry 2.
        tippe(knopfAn("Antworten", "Toll! Ich bringe"))
        // onNode requires exactly one text field on the page.
        compose.onNode(hasSetTextAction()).performTextInput("Du Idiot, das Handtuch hatte ich.")
        tippe(knopf(text(R.string.senden)))
        warte(text(R.string.sperrwort_titel))
        warte("Die Nachricht enthält ein Wort, das verletzen kann.")
        // While the blocked-word dialog is shown, nothing has reached the server.
        assertEquals(0, raum.liste("eintraege").objekte().count { "Idiot" in it.text("text") })
        tippe(knopf(text(R.string.sperrwort_trotzdem)))
        warteBis { raum.liste("eintraege").objekte().any { "Idiot" in it.text("text") } }
        val e = raum.liste("eintraege").objekte().first { "Idiot" in it.text("text") }
        assertEquals(2, e.optInt("antwort_auf"))
        // A message sent despite the blocked word is stored with the status "wartet", and the
        // bubble shows the matching label.
        assertEquals("wartet", e.text("stand"))
        zeige("Du Idiot, das Handtuch hatte ich.")
        warte(text(R.string.eltern_stand_wartet))
        // Tom is reachable only from an hour on: a long message goes through and arrives then
        val jetzt = LocalTime.now(ZoneId.of("Europe/Berlin"))
        // Tom's window starts one hour from now with seconds cut off. At 14:37:12 it is 15:37, so
        // "$ab" prints as "15:37" and he can be reached from 15:37 to 16:37. From 22:00 on,
        // midnight is used, and the expected text switches to "tomorrow".
        val ab = if (jetzt.hour < 22) jetzt.plusHours(1).withSecond(0).withNano(0) else LocalTime.MIDNIGHT
        // Person 2 is Tom; the server is given his window as two "HH:mm" strings.
        amServer { Dienst.bestand.personen.getValue(2).put("erreichbar", JSONObject().put("von", "$ab").put("bis", "${ab.plusHours(1)}")) }
        // The message is 16 + 120 × 22 = 2656 characters long.
        compose.onNode(hasSetTextAction()).performTextInput("Bis Donnerstag! " + "Mia freut sich schon. ".repeat(120))
        tippe(knopf(text(R.string.senden)))
        // The expected text uses the same hour split as the calculation of ab, so it names today
        // or tomorrow with the same time.
        zeige(text(if (jetzt.hour < 22) R.string.eltern_kommt_an_heute else R.string.eltern_kommt_an_morgen, "$ab"))
    }

    @Test
    fun reagierenUndMelden() {
        drin()
        zumRaum()
        tippe(knopfAn("Reagieren", "Toll! Ich bringe"))
        // The first "Daumen hoch" node is taken from the reaction choices that opened.
        tippe(compose.onAllNodesWithContentDescription("Daumen hoch").onFirst())
        warteBis { 1 in eintrag(2).objekt("reaktionen").liste("daumen").zahlen() }
        // The announcement carries the count and the names of the people who reacted: one
        // reaction, from Anna.
        ansage("Daumen hoch, 1: Anna")
        tippe(knopfAn("Melden", "Toll! Ich bringe"))
        warte(text(R.string.melden_frage))
        tippe(knopf(text(R.string.melden_ja)))
        warte(text(R.string.melden_danke))
        // Reporting stores the reporting person's id in the entry's "gemeldet" list.
        assertEquals(listOf(1), eintrag(2).liste("gemeldet").zahlen())
    }

    @Test
    fun anhangHochladen() {
        val s = drin()
        zumRaum()
        // A small PDF built in memory whose bytes are compared with what the server receives.
        val bytes = pdf("Attest", listOf("Mia Berger"))
        waehle(s, imCache("Attest.pdf").apply { writeBytes(bytes) })
        // The chosen file appears with its name and size before it is sent.
        warte("Attest.pdf (1 KB)")
        tippe(knopf(text(R.string.senden)))
        warte(text(R.string.eltern_gesendet))
        // The newest entry, last in the list, is the attachment just sent; its file is kept in
        // dateien under the entry's id.
        val e = raum.liste("eintraege").objekte().last()
        assertEquals("Attest.pdf", e.getJSONObject("datei").text("name"))
        val d = Dienst.bestand.dateien.getValue(e.getInt("id"))
        assertEquals("application/pdf", d.mime)
        assertArrayEquals(bytes, d.bytes)
        zeige("Attest.pdf")
    }

    /**
     * The shadow below lets PdfRenderer open the file in Robolectric.
     */
    @Test
    @Config(shadows = [PdfOhnePdfium::class])
    fun anhangAnsehen() {
        drin()
        zumRaum()
        zeige("Urkunde Schwimmabzeichen.pdf")
        tippe(knopf(text(R.string.eltern_ansehen)))
        // The viewer announces page 1 of 1, which means the downloaded PDF was opened.
        ansage(text(R.string.bericht_seite, 1, 1))
        warte("Urkunde Schwimmabzeichen.pdf")
        // While the viewer is open, exactly one file with the "e-" prefix sits in the cache.
        assertEquals(1, imCache("").listFiles().orEmpty().count { it.name.startsWith("e-") })
        tippe(knopf("‹ " + text(R.string.zurueck)))
        warte(text(R.string.eltern_verlauf))
        // Leaving the viewer empties the cache folder; imCache creates it, so listFiles does not
        // return null here.
        assertEquals(0, imCache("").listFiles().orEmpty().size)
    }

    @Test
    @Config(shadows = [PdfOhnePdfium::class])
    fun verlaufPdfTeilen() {
        drin()
        zumRaum()
        tippe(knopf(text(R.string.eltern_verlauf)))
        warte(text(R.string.eltern_verlauf_titel))
        ansage(text(R.string.bericht_seite, 1, 1))
        // single fails unless exactly one "Mein-Verlauf-….pdf" has been written.
        val f = imCache("").listFiles().orEmpty().single { it.name.startsWith("Mein-Verlauf-") && it.name.endsWith(".pdf") }
        // ISO_8859_1 maps each byte to one character, so text written plainly into the PDF can be
        // searched.
        assertTrue("Schwimmabzeichen" in f.readBytes().toString(Charsets.ISO_8859_1))
        tippe(knopf(text(R.string.eltern_teilen)))
        val senden = geteilt()
        assertEquals("application/pdf", senden.type)
        @Suppress("DEPRECATION")
        assertEquals("content", senden.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun pauseUndStopp() {
        // Tom pauses the space: Anna sees until when
        val tom = anServer("anmelden", JSONObject().put("code", "H4N8R3TW").put("name", "Tom")).getString("schluessel")
        anServer("fall/41/eltern/pause", JSONObject().put("an", true), tom)
        drin()
        zumRaum()
        // The expected end is Tom's pause time from the server ("pausen" key "2"), converted to
        // Berlin local time. The page shows it with the "tomorrow" wording.
        val bis = OffsetDateTime.parse(raum.objekt("pausen").text("2")).atZoneSameInstant(ZoneId.of("Europe/Berlin")).toLocalTime()
        warte(text(R.string.pause_von, "Tom", text(R.string.wann_morgen, "$bis")))
        anServer("fall/41/eltern/pause", JSONObject().put("an", false), tom)
        tippe(knopf("‹ " + text(R.string.zurueck)))
        // Going back and opening the space again reloads it after Tom's pause has ended.
        zumRaum()
        tippe(knopf(text(R.string.pause_knopf)))
        // The fixed part of the "tomorrow" text is found by formatting it with "X" and cutting at
        // " X".
        warte(text(R.string.wann_morgen, "X").substringBefore(" X"))
        tippe(knopf(text(R.string.pause_ja)))
        warteBis { raum.objekt("pausen").has("1") }
        // Anna's own pause text is matched by at most its first 30 characters before the
        // placeholder.
        warte(text(R.string.pause_eigen, "").substringBefore("%").take(30))
        assertEquals(0, anzahl(text(R.string.mod_ruht_wartet)))
        // meanwhile the specialist stops the space
        amServer { raum.put("stopp", JSONObject().put("art", "stopp").put("von", "Frau Lehmann").put("bis", iso(jetzt().plusHours(3)))) }
        // Ending the pause while the specialist's stop is set on the server leads to the stop
        // screen, not back to the chat.
        tippe(knopf(text(R.string.pause_beenden)))
        warteBis { !raum.objekt("pausen").has("1") }
        warte(text(R.string.stopp_satz))
        knopf(text(R.string.eltern_zum_chat))
        tippe(knopf(text(R.string.stopp_lesen)))
        warte(text(R.string.eltern_nur_lesen_text))
        zeige("Bitte denken Sie beide an die Impfpässe.")
        // In read-only mode the page has no text field at all.
        assertEquals(0, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun erreichbarSetzen() {
        drin()
        zumRaum()
        tippe(knopf(text(R.string.erreichbar_titel)))
        warte(text(R.string.zeiten_ich, "08:00–18:00"))
        warte(text(R.string.zeiten_gemeinsam, "10:00–18:00"))
        tippe(knopf(text(R.string.zeiten_aendern)))
        // start 09:30, end stepped up as far as it goes: 24:00, the end of the day
        val plus = compose.onAllNodes(hasClickAction() and hasText("+"))
        // Six taps move the start from 08:00 to 09:30, which is 15 minutes a tap.
        repeat(6) { tippe(plus[0]) }
        // The end is tapped 25 times, and the screen and server must then show 24:00, the end of
        // the day.
        repeat(25) { tippe(plus[1]) }
        warte(text(R.string.zeiten_bis) + " 24:00")
        tippe(knopf(text(R.string.zeiten_speichern)))
        warte(text(R.string.eltern_gespeichert))
        val e = Dienst.bestand.personen.getValue(1).getJSONObject("erreichbar")
        // The server stores the times as text, so "24:00" is compared as a string.
        assertEquals("09:30" to "24:00", e.text("von") to e.text("bis"))
        tippe(knopf(text(R.string.ok)))
        tippe(knopf(text(R.string.erreichbar_titel)))
        warte(text(R.string.zeiten_ich, "09:30–24:00"))
        // The common window widens only to 20:00, although Anna's own time now reaches 24:00.
        warte(text(R.string.zeiten_gemeinsam, "10:00–20:00"))
        warte(text(R.string.zeiten_wieder_ab, "X").substringBefore(" X"))
    }

    @Test
    fun moderationVorschlagenUndZurueckziehen() {
        drin()
        zumRaum()
        // the invitation link: shared, then withdrawn
        tippe(knopf(text(R.string.mod_knopf_ohne)))
        tippe(knopf(text(R.string.mod_link_schicken)))
        // The shared text must be the template filled with exactly the link the server stored for
        // the invitation.
        val nachricht = geteilt().getStringExtra(Intent.EXTRA_TEXT)
        val link = mod.getJSONObject("einladung").text("link")
        assertEquals(text(R.string.mod_link_text, link), nachricht)
        // Sharing the link posts nothing into the space.
        assertEquals(0, anzahl(text(R.string.eltern_gesendet)))
        tippe(knopf(text(R.string.mod_knopf_ohne)))
        tippe(knopf(text(R.string.mod_einladung_zurueck)))
        warteBis { !mod.has("einladung") }
        // a moderator proposed to the other parent, then the proposal withdrawn; the sheet closes first
        warteBis { anzahl(text(R.string.mod_blatt_satz)) == 0 }
        tippe(knopf(text(R.string.mod_knopf_ohne)))
        compose.onNode(hasSetTextAction() and hasText(text(R.string.mod_blatt_name), substring = true)).performTextInput("Petra Sommer")
        val email = compose.onNode(hasSetTextAction() and hasText(text(R.string.kontakt_email), substring = true))
        // an address the server refuses: its message shows in the sheet
        email.performTextInput("petra@")
        tippe(knopf(text(R.string.mod_vorschlagen)))
        warte(text(R.string.mod_anfrage_frage))
        // onLast picks the confirmation's button, which has the same label as the sheet's button.
        tippe(compose.onAllNodes(hasClickAction() and hasText(text(R.string.mod_vorschlagen))).onLast())
        // The server's refusal must show in the sheet, which is recognised by a sibling with the
        // sheet's title.
        warteBis { compose.onAllNodes(hasText(text(R.string.kontakt_email_falsch)) and hasAnySibling(hasText(text(R.string.mod_blatt_titel)))).fetchSemanticsNodes().isNotEmpty() }
        email.performTextInput("example.org")
        tippe(knopf(text(R.string.mod_vorschlagen)))
        warte(text(R.string.mod_anfrage_frage))
        tippe(compose.onAllNodes(hasClickAction() and hasText(text(R.string.mod_vorschlagen))).onLast())
        warteBis { mod.optJSONObject("offen")?.text("name") == "Petra Sommer" }
        warteBis { anzahl(text(R.string.mod_blatt_satz)) == 0 }
        tippe(knopf(text(R.string.mod_knopf_ohne)))
        warte(text(R.string.mod_vorschlag_eigen_satz, "Petra Sommer"))
        tippe(knopf(text(R.string.mod_zurueckziehen)))
        warteBis { !mod.has("offen") }
    }

    /** Elternregeln as the page shows them: sending closed for today, withdrawing one's own proposal, a file too large or of the wrong kind. */
    @Test
    fun elternregelnAufDerSeite() {
        // Sending is closed for today, and proposal 9 is made Anna's own with her consent, before
        // the app loads the space.
        amServer {
            raum.put("tageslimit", 0)
            vorschlag9().put("von", 1).put("zugestimmt", JSONArray().put(1))
        }
        val s = drin()
        zumRaum()
        warte(text(R.string.eltern_heute_null))
        assertEquals(0, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        zeige(text(R.string.eltern_ereignis_eigener))
        warte(text(R.string.eltern_ereignis_eigener_offen, "Tom"))
        // Anna gets no button to accept her own proposal.
        assertEquals(0, anzahl(text(R.string.eltern_zusage)))
        // The limit is raised first, so that the reload after withdrawing brings the input back.
        amServer { raum.put("tageslimit", 5) }
        tippe(knopf(text(R.string.eltern_zurueckziehen)))
        warteBis { vorschlag9().text("status") == "zurueckgezogen" }
        // sending is open again: the input is back
        warteBis { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        // too large: refused before reading, with name and size
        val gross = imCache("Scan.pdf")
        // setLength makes a 21 × 1024 × 1024 = 22,020,096-byte file without writing any content.
        RandomAccessFile(gross, "rw").use { it.setLength(21L * 1024 * 1024) }
        waehle(s, gross)
        // The expected text uses Elternregeln.groesse on the same length, so it matches however
        // the size is printed.
        warte(text(R.string.eltern_anhang_zu_gross, "Scan.pdf", Elternregeln.groesse(gross.length())))
        // neither image nor PDF
        waehle(s, imCache("notiz.txt").apply { writeText("Hallo") })
        warte(text(R.string.eltern_anhang_unbrauchbar))
        // No remove button means the refused file was not attached.
        assertEquals(0, anzahl(text(R.string.eltern_anhang_entfernen)))
    }
}
