package de.evmenix.familie.daten

import android.content.Context
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part of the class Sitzung, which handles the login session: it loads and
// sends data for the current case, reacts to refusals and blocks, and manages the stored
// state. Members used here that are declared in other parts of the class:
//   private var seite: Seite
//   private var startHinweis: StartHinweis
//   private var traegerFuerSatz: String
//   private var portal: String?
//   private var zuAlt: Boolean
//   private var adresseVorschlag: String
//   private var vorname: String
//   private var traeger: String
//   private var traegerTelefon: String
//   private var start: Start?
//   private var startStand: Long?
//   private var fall: FallBlatt?
//   private var fallStand: Long?
//   private var ladeFehler: String?
//   private var gesperrt: Boolean
//   private var sperreAnZustand: Boolean
//   private var codeDa: Boolean
//   private fun verbindung(): Verbindung
//   suspend fun startLaden()
//   private fun ablehnung(wort: String, json: JSONObject?, schluessel: String?)
//   class Laden<T>(wert: T?, fehler: String?)
class Sitzung(
    private val kontext: Context,
    val tresor: Tresor,
    /// In der Entwicklung sind auch http-Adressen erlaubt.
    private val entwicklung: Boolean,
    /// Bereich für Aufträge, die im Hintergrund weiterlaufen.
    private val bereich: CoroutineScope,
) {
    /// Welchen Hinweis der Startbildschirm zeigt, wenn die Sitzung auf Start
    /// zurückgesprungen ist.
    enum class StartHinweis { Keiner, SelbstAbgemeldet, NichtMehrAngemeldet, ZugangAus }

    /// Welche Seite gerade gezeigt wird.
    enum class Seite { Start, Drin, Eingestellt }

    /// Setzt den Zustand passend zu einem Ablehnungswort des Servers.
    private fun ablehnungAuswerten(wort: String, json: JSONObject?) {
        when (wort) {
            "zu_alt"     -> zuAlt = true
            "eingestellt" -> {
                // A missing portal gives "", which has no scheme and so is dropped; any link
                // failing sichererLink leaves portal null.
                portal = json?.optString("portal")?.takeIf { sichererLink(it) }
                // Unlike weg(), the key and sign-in stay; only loaded data and its stand values
                // are forgotten.
                tresor.alleStaendeVergessen()
                start = null; fall = null; startStand = null; fallStand = null
                seite = Seite.Eingestellt
            }
            "abgemeldet", "gesperrt" -> {
                // Der Schlüssel gilt nicht mehr: aufräumen und auf der Startseite
                // sagen, warum.
                traegerFuerSatz = tresor.traeger
                // traegerFuerSatz is copied from tresor first, so the start page can still name it
                // after weg() clears the stored state.
                weg()
                // Set after weg(), which returns to the start page but leaves startHinweis
                // unchanged.
                startHinweis = if (wort == "gesperrt") StartHinweis.ZugangAus else StartHinweis.NichtMehrAngemeldet
            }
            else -> {}
        }
    }

    /// Lässt nur https-Adressen zu (in der Entwicklung auch http), deren Host eine
    /// gültige Trägeradresse ergibt.
    private fun sichererLink(url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        if (u.scheme != "https" && !(entwicklung && u.scheme == "http")) return false
        val host = u.host ?: return false
        return Pruefung.traegerAdresse(host, u.port, entwicklung) != null
    }

    /// Räumt alles Gespeicherte weg und kehrt zur Startseite zurück.
    private fun weg() {
        Abmeldung.allesWeg(kontext)
        start = null
        startStand = null
        fall = null
        fallStand = null
        ladeFehler = null
        vorname = ""
        traeger = ""
        traegerTelefon = ""
        gesperrt = false
        sperreZuruecksetzen()
        adresseVorschlag = ""
        seite = Seite.Start
    }

    private fun sperreZuruecksetzen() {
        // Mirrors the lock flag and whether a lock code exists from tresor, so the view matches
        // what is stored.
        sperreAnZustand = tresor.sperreAn
        codeDa = tresor.sperrCode != null
    }

    /// Meldet ab. Die Abmeldung beim Server läuft im Hintergrund mit dem Schlüssel,
    /// der vorher noch gelesen wird; lokal wird sofort aufgeräumt.
    fun abmelden() {
        // Key and connection are captured before weg(), which clears stored state; the background
        // logout uses these captured values, while local cleanup does not wait for the server.
        val schluessel = tresor.schluessel
        val verbindung = verbindung()
        if (schluessel != null) bereich.launch { verbindung.abmelden(schluessel) }
        weg()
        startHinweis = StartHinweis.SelbstAbgemeldet
    }

    /// Nimmt den Hinweis weg, nachdem er gelesen ist.
    fun startHinweisWeg() { startHinweis = StartHinweis.Keiner }

    /// Ein erneuter Versuch aus der Ansicht: mit Schlüssel auf Drin wechseln und
    /// neu laden, sonst zur Startseite.
    suspend fun nochEinmalVersuchen() {
        // Without a key the page falls back to Start and nothing is loaded.
        seite = if (tresor.schluessel != null) Seite.Drin else Seite.Start
        if (seite == Seite.Drin) startLaden()
    }

    /// Gemeinsamer Weg aller Lesevorgänge: den Schlüssel laden, anfragen.
    /// Beim Abweisen folgt das Auswerten, damit jeder Bildschirm dieselben
    /// Entscheidungen bekommt, statt jeder für sich.
    private suspend fun holen(pfad: String): Laden<JSONObject> {
        // Without a stored key nothing is sent; the session is cleared and the error is
        // "abgemeldet".
        val s = tresor.schluessel ?: run { weg(); return Laden(null, "abgemeldet") }
        return when (val a = verbindung().get(pfad, s, true)) {
            is Verbindung.Antwort.Ok -> Laden(a.json, null)
            is Verbindung.Antwort.Fehler -> {
                ablehnung(a.wort, a.json, s)
                Laden(null, a.wort)
            }
        }
    }

    /// Gemeinsamer Weg aller Schreibvorgänge: mit dem Schlüssel senden und die
    /// Antwort als Ergebnis lesen.
    private suspend fun handeln(pfad: String, inhalt: JSONObject): Ergebnis {
        val s = tresor.schluessel ?: run { weg(); return Ergebnis(false, "abgemeldet", "") }
        return ergebnisAus(verbindung().post(pfad, s, inhalt), s)
    }

    private fun ergebnisAus(antwort: Verbindung.Antwort, schluessel: String): Ergebnis {
        return when (antwort) {
            is Verbindung.Antwort.Ok -> Lesen.ergebnis(antwort.json) ?: Ergebnis(true, "", "")
            is Verbindung.Antwort.Fehler -> {
                // A readable result in an error body wins; ablehnung is then skipped and the
                // result is returned unchanged.
                Lesen.ergebnis(antwort.json)?.let { return it }
                ablehnung(antwort.wort, antwort.json, schluessel)
                // Bei einem Prüffehler zeigt das erste Feld unter "errors" auf die Eingabe.
                val feld = antwort.json?.optJSONObject("errors")?.keys()?.asSequence()?.firstOrNull()
                // A 422 naming a field becomes "feld:<name>" so the screen can point at that
                // input; the first key under "errors" is used.
                if (antwort.code == 422 && feld != null) {
                    Ergebnis(false, "feld:$feld", "")
                } else {
                    // Only a 422 carries a readable sentence; every other refusal returns just its
                    // word.
                    Ergebnis(false, antwort.wort, if (antwort.code == 422) pruefSatz(antwort.json) else "")
                }
            }
        }
    }

    /// Liest einen lesbaren Satz aus einer abgelehnten Eingabe: "message", sonst
    /// "fehler", wenn es ein Satz mit Leerzeichen ist.
    private fun pruefSatz(j: JSONObject?): String {
        if (j == null) return ""
        // The isNull check keeps a JSON null from being read as the text "null".
        val m = if (j.isNull("message")) "" else j.optString("message").trim()
        if (m.isNotEmpty()) return m
        val fehler = if (j.isNull("fehler")) "" else j.optString("fehler").trim()
        // A "fehler" value without a space is taken as a bare code word, not a sentence, and
        // yields "".
        return if (fehler.contains(' ')) fehler else ""
    }

    suspend fun pruefen(
        fallId: Int, terminId: Int, datum: String, start: String,
    ): Laden<Pruefergebnis> {
        val s = tresor.schluessel ?: run { weg(); return Laden(null, "abgemeldet") }
        val leib = JSONObject().put("termin_id", terminId).put("datum", datum).put("start", start)
        return when (val a = verbindung().post("fall/$fallId/pruefen", s, leib)) {
            is Verbindung.Antwort.Ok -> Laden(Lesen.pruefergebnis(a.json), null)
            is Verbindung.Antwort.Fehler -> {
                ablehnung(a.wort, a.json, s)
                Laden(null, a.wort)
            }
        }
    }

    /// Sagt einen Termin ab. Nur wenn Wunschdatum und Wunschbeginn beide angegeben
    /// sind, gehen sie als gewünschte Alternative mit.
    suspend fun absagen(
        fallId: Int, terminId: Int, grund: String,
        wunschDatum: String?, wunschStart: String?,
    ): Ergebnis {
        val leib = JSONObject().put("termin_id", terminId).put("grund", grund.trim())
        // The alternative is sent only as a pair; if either part is blank, neither goes.
        if (!wunschDatum.isNullOrBlank() && !wunschStart.isNullOrBlank()) {
            leib.put("wunsch_datum", wunschDatum).put("wunsch_start", wunschStart)
        }
        return handeln("fall/$fallId/absage", leib)
    }

    /// Beantwortet eine vorgeschlagene Umplanung mit ja oder nein.
    suspend fun umplanungAntworten(fallId: Int, token: String, ja: Boolean): Ergebnis {
        return handeln("fall/$fallId/umplanung", JSONObject().put("token", token)
            .put("entscheidung", if (ja) "ja" else "nein"))
    }

    /// Lädt die Nachrichten des Falls.
    suspend fun nachrichtenLaden(fallId: Int): Laden<List<Nachricht>> {
        val l = holen("fall/$fallId/nachrichten")
        return Laden(l.wert?.let(Lesen::nachrichten), l.fehler)
    }

    /// Sendet eine Nachricht, auf Wunsch als Antwort auf eine frühere (antwortAuf)
    /// und mit vorgeschlagenen Terminen (termine).
    suspend fun nachrichtSenden(fallId: Int, text: String, antwortAuf: Int = 0, termine: String = ""): Ergebnis {
        val leib = JSONObject().put("text", text.trim())
        // 0 or less means the message replies to nothing, so the field is left out.
        if (antwortAuf > 0) leib.put("antwort_auf", antwortAuf)
        if (termine.isNotBlank()) leib.put("termine", termine)
        return handeln("fall/$fallId/nachricht", leib)
    }

}
