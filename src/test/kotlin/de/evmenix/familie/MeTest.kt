/*
 * Tests the own me account against the in-process stub server. It covers creating the account,
 * showing, sharing and renewing its code, sending, accepting, declining and withdrawing connection
 * requests, the polling that reloads state, and the checks on the details form and the code field.
 * Each test seeds the device through aufGeraet, which writes MeTresor, and seeds the server
 * through anServer or alsMe. It then starts the app and waits for texts. Dienst.bestand is shared
 * with the running server, so each direct read or change of it here happens inside
 * synchronized(Dienst.bestand).
 */
package de.evmenix.familie

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import de.evmenix.familie.daten.MeTresor
import de.evmenix.familie.stubs.Anfrage
import de.evmenix.familie.stubs.Dienst
import de.evmenix.familie.stubs.heute
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Day, month and four-digit year, for example 14.09.1988, which is the form typed into the birth
 * date field. Used for dates counted from today.
 */
private val TTMMJJJJ = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * The own me account, its code and QR, and the connection requests between accounts.
 * The handover of a sign-in runs into the emptied patterns of Pruefung.kt; its polling is tested.
 */
class MeTest : Basis() {
    // Device-side credentials for an account that the stub server also holds; the renew test finds
    // it in meKonten by its first name.
    private val tom = JSONObject().put("code", "417283650196").put("geheimnis", "g-tom-5c1e07a9").put("qr", "qr-tom-83be41d2")

    /** Stores the me account on the device as meAnlegen does. */
    private fun aufGeraet(k: JSONObject) {
        // With eigen set, the app opens on the code block instead of the details form.
        MeTresor(kontext).eigen = MeTresor.Eigen(k.getString("code"), k.getString("geheimnis"), k.getString("qr"))
    }

    /** A second me account, made on the server as another phone would. */
    private fun anna(): JSONObject = anServer(
        "me/anlegen", JSONObject().put("vorname", "Anna").put("nachname", "Berger").put("geburtsdatum", "1988-09-14"),
    )

    /** A central me call as the account [k] makes it. */
    private fun alsMe(k: JSONObject, art: String, pfad: String, inhalt: JSONObject = JSONObject()): JSONObject {
        // alsMe bypasses HTTP and calls the stub's bearbeiten directly.
        val b = Dienst.bestand
        // The code and secret headers identify the calling account.
        val koepfe = mapOf("x-me-code" to k.getString("code"), "x-me-geheimnis" to k.getString("geheimnis"))
        // The path is split on '/', so "me/anfragen" becomes ["me", "anfragen"], with no query and
        // the JSON body as bytes. The cast fails if the stub answers with anything other than an
        // object.
        return synchronized(b) { b.bearbeiten(Anfrage(art, pfad.split('/'), emptyMap(), koepfe, inhalt.toString().toByteArray())) } as JSONObject
    }

    // Groups the code in fours, for example "123456789012" becomes "1234 5678 9012", which is how
    // the screen shows it.
    private fun anzeige(k: JSONObject) = k.getString("code").chunked(4).joinToString(" ")

    // Waits until no node contains the text, even as a substring.
    private fun fehlt(text: String) = warteBis { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test
    fun meProfilAnlegen() {
        starten()
        warte(text(R.string.me_angaben_titel))
        tippe(text(R.string.me_vorname), "Anna")
        tippe(text(R.string.me_nachname), "Berger")
        tippe(text(R.string.me_geburtsdatum), "14.09.1988")
        klick(text(R.string.me_angaben_knopf))
        warte(text(R.string.me_block_titel))
        // single() fails unless exactly one stored account has that first name.
        val konto = synchronized(Dienst.bestand) { Dienst.bestand.meKonten.single { it.getString("vorname") == "Anna" } }
        // The date typed as 14.09.1988 is stored on the server in ISO form.
        assertEquals("1988-09-14", konto.getString("geburtsdatum"))
        // The code the server issued is also kept on the device.
        assertEquals(konto.getString("code"), MeTresor(kontext).eigen?.code)
        warte(anzeige(konto))
        // the specialist service looking for her asks at once
        warte(text(R.string.me_kennen_titel, "Frau Lehmann"))
        warte(text(R.string.me_fachstelle, "Kinder- und Familienhilfe Musterstadt"))
    }

    @Test
    fun eigenenCodeZeigenUndTeilen() {
        aufGeraet(tom)
        val szenario = starten()
        warte(anzeige(tom))
        klick(text(R.string.me_code_schicken))
        szenario.onActivity { a ->
            val gestartet = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, gestartet.action)
            // The untyped getParcelableExtra is deprecated from API 33.
            @Suppress("DEPRECATION")
            val teilen = gestartet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, teilen.action)
            // The shared text carries the code in its spaced, four-digit grouping.
            assertEquals(text(R.string.me_teilen_text, anzeige(tom), "https://app.example/me"), teilen.getStringExtra(Intent.EXTRA_TEXT))
        }
        klick(text(R.string.me_qr_zeigen))
        warte(text(R.string.me_qr_titel))
        // The QR image can be found only by its content description.
        compose.onNodeWithContentDescription(text(R.string.me_qr_ansage)).assertExists()
    }

    @Test
    fun eigenenCodeErneuern() {
        aufGeraet(tom)
        starten()
        warte(anzeige(tom))
        klick(text(R.string.me_neu))
        klick(text(R.string.me_neu_ja))
        val konto = synchronized(Dienst.bestand) { Dienst.bestand.meKonten.single { it.getString("vorname") == "Tom" } }
        // konto is the server's live object, so reading it under the lock shows the renewal once
        // the server makes it.
        warteBis { synchronized(Dienst.bestand) { konto.getString("code") } != tom.getString("code") }
        val neu = synchronized(Dienst.bestand) { konto.getString("code") }
        warte(neu.chunked(4).joinToString(" "))
        assertEquals(neu, MeTresor(kontext).eigen?.code)
        // The old code must vanish from the screen.
        fehlt(anzeige(tom))
    }

    @Test
    fun mitCodeVerbindenAnfragen() {
        val anna = anna()
        aufGeraet(tom)
        starten()
        warte(anzeige(tom))
        klick(text(R.string.me_code_eintippen))
        // typed key by key, as on the phone's keyboard
        anna.getString("code").forEach { compose.onNode(hasSetTextAction() and hasText(text(R.string.me_feld))).performTextInput("$it") }
        klick(text(R.string.me_anfrage_schicken))
        warte(text(R.string.me_wartet))
        // Checked from the other side, as that account's incoming list on the server.
        val eingang = alsMe(anna, "GET", "me").getJSONArray("eingang")
        assertTrue(eingang.toString(), (0 until eingang.length()).any { eingang.getJSONObject(it).getString("name") == "Tom Berger" })
    }

    @Test
    fun anfrageAnnehmen() {
        val anna = anna()
        // The request exists before the app starts, so its card shows on first load.
        alsMe(anna, "POST", "me/anfragen", JSONObject().put("code", tom.getString("code")))
        aufGeraet(tom)
        starten()
        warte(text(R.string.me_kennen_titel, "Anna Berger"))
        klick(text(R.string.me_ja_kenne))
        warte(text(R.string.me_schreiben_titel, "Anna Berger"))
        klick(text(R.string.karte_ja))
        val anfrage = synchronized(Dienst.bestand) { Dienst.bestand.meAnfragen.single { it.optString("code") == tom.getString("code") } }
        // Waits until the server records the request as accepted.
        warteBis { synchronized(Dienst.bestand) { anfrage.getString("stand") } == "angenommen" }
        fehlt(text(R.string.me_schreiben_titel, "Anna Berger"))
    }

    @Test
    fun eigeneAnfrageZurueckziehen() {
        val anna = anna()
        // An outgoing request, so the screen shows the waiting state.
        alsMe(tom, "POST", "me/anfragen", JSONObject().put("code", anna.getString("code")))
        aufGeraet(tom)
        starten()
        warte(text(R.string.me_wartet))
        klick(text(R.string.me_zurueckziehen))
        warteBis { synchronized(Dienst.bestand) { Dienst.bestand.meAnfragen.none { it.optString("code") == anna.getString("code") } } }
        fehlt(text(R.string.me_wartet))
    }

    @Test
    fun meStandWirdNachgeladen() { // polling (the handover itself runs into Pruefung's blanks)
        aufGeraet(tom)
        starten()
        warte(anzeige(tom))
        alsMe(anna(), "POST", "me/anfragen", JSONObject().put("code", tom.getString("code")))
        // The card can appear only after a poll, hence the longer wait.
        warte(text(R.string.me_kennen_titel, "Anna Berger"), ms = 25_000)
        // the server forgets the account: the next poll forgets it on the device too
        synchronized(Dienst.bestand) { Dienst.bestand.meKonten.removeAll { it.getString("vorname") == "Tom" } }
        warte(text(R.string.me_angaben_titel), ms = 25_000)
        assertEquals(null, MeTresor(kontext).eigen)
    }

    @Test
    fun angabenPruefen() { // AngabenSeite's checks, in their order
        starten()
        warte(text(R.string.me_angaben_titel))
        klick(text(R.string.me_angaben_knopf))
        warte(text(R.string.me_name_fehlt))
        tippe(text(R.string.me_vorname), "Anna")
        tippe(text(R.string.me_nachname), "Berger")
        // The cases run in order, each with its expected error. "1.2.88" has the wrong form.
        // 31.02.1990 is not a real date. 1899 is too early, and tomorrow is in the future. A
        // sixteenth birthday that falls tomorrow means the person is too young.
        val faelle = listOf(
            "1.2.88" to R.string.me_datum_form,
            "31.02.1990" to R.string.me_datum_falsch,
            "01.01.1899" to R.string.me_datum_falsch,
            LocalDate.now().plusDays(1).format(TTMMJJJJ) to R.string.me_datum_falsch,
            LocalDate.now().minusYears(16).plusDays(1).format(TTMMJJJJ) to R.string.me_alter,
        )
        for ((datum, fehler) in faelle) {
            tippe(text(R.string.me_geburtsdatum), datum)
            klick(text(R.string.me_angaben_knopf))
            warte(text(fehler))
        }
        warte(text(R.string.me_alter_weg))
        // The server still holds a single account, so none of the refused entries created one.
        assertEquals(1, synchronized(Dienst.bestand) { Dienst.bestand.meKonten.size })
        // exactly sixteen today is old enough
        tippe(text(R.string.me_geburtsdatum), LocalDate.now().minusYears(16).format(TTMMJJJJ))
        klick(text(R.string.me_angaben_knopf))
        warte(text(R.string.me_block_titel))
    }

    @Test
    fun codeEintippenPruefen() { // CodeEintippenBlatt's local checks, then the server's answer
        aufGeraet(tom)
        starten()
        warte(anzeige(tom))
        klick(text(R.string.me_code_eintippen))
        // The cases cover four digits, a wrong length (5 is passed into the message), a
        // full-length code that fails the check, the account's own code, and a code that passes
        // every local check but is unknown to the server.
        val faelle = listOf(
            "1234" to text(R.string.me_fehler_vier),
            "12345" to text(R.string.me_fehler_laenge, 5),
            "123456789012" to text(R.string.me_fehler_pruef),
            tom.getString("code") to text(R.string.me_fehler_eigener),
            "123456789015" to text(R.string.anmelden_code_fremd),
        )
        for ((code, fehler) in faelle) {
            tippe(text(R.string.me_feld), code)
            klick(text(R.string.me_anfrage_schicken))
            warte(fehler)
        }
        // None of the attempts left a request on the server.
        assertTrue(synchronized(Dienst.bestand) { Dienst.bestand.meAnfragen.isEmpty() })
        // With the server stopped, the same code that passes the local checks now ends in the
        // no-network message.
        Dienst.stop()
        tippe(text(R.string.me_feld), "123456789015")
        klick(text(R.string.me_anfrage_schicken))
        warte(text(R.string.fehler_kein_netz))
    }

    @Test
    fun nichtKennenSperrtDenFragenden() { // "not known": the request goes, the asker is blocked for a week
        val anna = anna()
        alsMe(anna, "POST", "me/anfragen", JSONObject().put("code", tom.getString("code")))
        val lena = anServer("me/anlegen", JSONObject().put("vorname", "Lena").put("nachname", "Vogel").put("geburtsdatum", "1990-05-02"))
        alsMe(lena, "POST", "me/anfragen", JSONObject().put("code", tom.getString("code")))
        aufGeraet(tom)
        starten()
        warte(text(R.string.me_kennen_titel, "Anna Berger"))
        // The first asker is declined as not known.
        tippe(knopf(text(R.string.me_nein_kenne)))
        fehlt(text(R.string.me_kennen_titel, "Anna Berger"))
        // the next request keeps its own card
        warte(text(R.string.me_kennen_titel, "Lena Vogel"))
        val gesperrt = alsMe(anna, "GET", "me").getString("gesperrt_bis")
        // The block runs seven days from today, compared in ISO form.
        assertEquals(heute().plusDays(7).toString(), gesperrt)
    }

    @Test
    fun gesperrtNachAbgelehnterAnfrage() { // the asker's side: not accepted, and no new request until the date
        val anna = anna()
        alsMe(tom, "POST", "me/anfragen", JSONObject().put("code", anna.getString("code")))
        // single() fails unless exactly one incoming entry has that name; its id identifies the
        // request in the answer.
        val id = alsMe(anna, "GET", "me").getJSONArray("eingang").let { e ->
            (0 until e.length()).map { e.getJSONObject(it) }.single { it.getString("name") == "Tom Berger" }.getInt("id")
        }
        // The asked account answers that it does not know the asker and does not accept.
        alsMe(anna, "POST", "me/antwort", JSONObject().put("id", id).put("kennt", false).put("annehmen", false))
        aufGeraet(tom)
        starten()
        warte(text(R.string.me_nicht_angenommen))
        klick(text(R.string.me_code_eintippen))
        // The message carries the block's end date with the weekday written out in German.
        warte(text(R.string.me_fehler_gesperrt, heute().plusDays(7).format(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", Locale.GERMANY))))
        // While blocked, the send button stays disabled.
        compose.onNode(hasText(text(R.string.me_anfrage_schicken)) and hasClickAction()).assertIsNotEnabled()
    }
}
