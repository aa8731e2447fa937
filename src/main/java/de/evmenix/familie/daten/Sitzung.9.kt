package de.evmenix.familie.daten

import android.app.KeyguardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

// This file holds part of the class Sitzung, the session handling for the app.
// It covers the remaining calls to the server for the parent side, the locking
// and unlocking state, the access code and the small value classes nested in it.
// Members used here that are declared in other parts of the class:
//   val kontext: Context
//   val tresor: Tresor
//   private val aktualisierer: Aktualisierer
//   val seite: Seite
//   val zuAlt: Boolean
//   val adresseVorschlag: String
//   fun verbindung(adresse: String? = null): Verbindung
//   suspend fun fallLaden(id: Int)
//   private fun weg()
//   private suspend fun handeln(pfad: String, inhalt: JSONObject): Ergebnis
//   private fun ergebnisAus(antwort: Verbindung.Antwort, schluessel: String): Ergebnis
//   private suspend fun inZwischenspeicher(pfad: String, vorne: String, endung: String, fortschritt: (Long, Long) -> Unit): Laden<File>
class Sitzung {
    private var fehlversuche = 0
    private var hintenSeit: Long? = null
    private var zuletztGeprueft = 0L

    // ═══════════════════════════════════════════════════════════════════
    // Erreichbarkeit
    // ═══════════════════════════════════════════════════════════════════

    /// Setzt die Erreichbarkeit (Minuten seit Mitternacht, gesendet als HH:mm)
    /// und lädt den Fall bei Erfolg neu.
    suspend fun erreichbarSetzen(fallId: Int, von: Int, bis: Int): Ergebnis {
        val r = handeln(
            "fall/$fallId/erreichbar",
            JSONObject()
                .put("von", uhrzeit(von))
                .put("bis", uhrzeit(bis)),
        )
        // The case is reloaded only after success, so the shown times match what the server
        // accepted.
        if (r.ok) fallLaden(fallId)
        return r
    }

    /**
     * Example: 450 minutes gives "07:30". Locale.ROOT keeps ASCII digits whatever the device
     * language is.
     */
    private fun uhrzeit(minutenSeitMitternacht: Int): String =
        "%02d:%02d".format(Locale.ROOT, minutenSeitMitternacht / 60, minutenSeitMitternacht % 60)

    // ═══════════════════════════════════════════════════════════════════
    // Vorschläge und Nachrichten
    // ═══════════════════════════════════════════════════════════════════

    /// Nimmt einen Vorschlag zum Fall an oder lehnt ihn ab.
    suspend fun elternVorschlag(fallId: Int, vorschlag: Int, ja: Boolean): Ergebnis =
        handeln("fall/$fallId/eltern/vorschlag/$vorschlag", JSONObject().put("ja", ja))

    /// Freie Nachricht, wahlweise als Antwort auf einen Eintrag und mit Terminen.
    suspend fun elternNachricht(
        fallId: Int,
        text: String,
        antwortAuf: Int = 0,
        trotzdem: Boolean = false,
        termine: String = "",
    ): Ergebnis {
        val dict = JSONObject().put("text", text.trim())
        // Optional fields are sent only when set; an antwortAuf of 0 or less means it is not a
        // reply.
        if (antwortAuf > 0) dict.put("antwort_auf", antwortAuf)
        if (termine.isNotBlank()) dict.put("termine", termine)
        if (trotzdem) dict.put("trotzdem", true)
        return handeln("fall/$fallId/eltern/nachricht", dict)
    }

    /// Sendet eine Anfrage zum Fall.
    suspend fun elternAnfrage(fallId: Int): Ergebnis =
        handeln("fall/$fallId/eltern/anfrage", JSONObject())

    // ═══════════════════════════════════════════════════════════════════
    // Anmeldung und Abmeldung
    // ═══════════════════════════════════════════════════════════════════

    /// Link auf die eigene Seite (`/me`) unter der vorgeschlagenen Adresse.
    val ladeLink: String get() = "https://${adresseVorschlag.trim().removeSuffix("/")}/me"

    /// Schaltet die Pause für den Fall an oder aus.
    suspend fun elternPause(fallId: Int, an: Boolean): Ergebnis =
        handeln("fall/$fallId/eltern/pause", JSONObject().put("an", an))

    /// Lädt einen Anhang zum Fall hoch; ohne Schlüssel wird abgemeldet.
    suspend fun elternDatei(fallId: Int, anhang: Anhang): Ergebnis {
        // Without a stored key the session counts as signed out: weg() runs and no upload is
        // attempted.
        val schluessel = tresor.schluessel ?: run {
            weg()
            return Ergebnis(false, "abgemeldet", "")
        }
        val antwort = verbindung().hochladen(
            Elternregeln.dateiPfad(fallId, anhang.name),
            schluessel,
            anhang.bytes,
            anhang.mime,
        )
        return ergebnisAus(antwort, schluessel)
    }

    /// Eltern-Datei: speichert unter `e-…` im Zwischenspeicher.
    suspend fun elternDateiLaden(
        fallId: Int,
        eintrag: Int,
        fortschritt: (Long, Long) -> Unit,
    ): Laden<File> =
        inZwischenspeicher("fall/$fallId/eltern/datei/$eintrag", "e-", ".bin", fortschritt)

    /// Lädt den eigenen Verlauf als PDF in den Zwischenspeicher.
    suspend fun elternVerlaufLaden(
        fallId: Int,
        fortschritt: (Long, Long) -> Unit,
    ): Laden<File> =
        inZwischenspeicher(
            "fall/$fallId/eltern/verlauf.pdf",
            "Mein-Verlauf-${LocalDate.now()}-", ".pdf", fortschritt,
        )

    /// Entfernt die gespeicherten Berichte.
    fun berichteVergessen() {
        Abmeldung.berichteWeg(kontext)
    }

    // ═══════════════════════════════════════════════════════════════════
    // Aktualisierung
    // ═══════════════════════════════════════════════════════════════════

    /// Prüft höchstens alle sechs Stunden auf eine Aktualisierung, beim Öffnen
    /// oder bei zu alter Version sofort. Nur nach der ersten Prüfung seit dem
    /// Start wird still installiert, sofern das möglich ist.
    fun aktualisierungPruefen(beimOeffnen: Boolean) {
        val nun = System.currentTimeMillis()
        val ersterBeimOeffnen = beimOeffnen || zuAlt
        // Opening the app or an outdated version skips the wait; otherwise checks run at most
        // every 6 * 3,600,000 ms = 21,600,000 ms, i.e. six hours after the last one.
        if (!ersterBeimOeffnen && nun - zuletztGeprueft < 6 * 3_600_000L) return
        zuletztGeprueft = nun
        // Read before startGeprueft is set, so only the first check since start may install
        // silently; later checks in the same run only refresh the state.
        val darfSofort = !aktualisierer.startGeprueft
        aktualisierer.startGeprueft = true
        aktualisierer.pruefenStarten(verbindung(), tresor.schluessel) {
            // Runs when the check finishes and installs only if an update is ready and a silent
            // install is possible.
            if (darfSofort && aktualisierer.zustand is Aktualisierer.Zustand.Bereit
                && aktualisierer.stillMoeglich()) aktualisierer.installieren()
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Sperre
    // ═══════════════════════════════════════════════════════════════════

    var gesperrt: Boolean by mutableStateOf(false)
        private set
    private var frisch = false

    /**
     * The setter writes both the stored value and the observable copy, so the two stay in step.
     */
    var sperreAn: Boolean
        get() = sperreAnZustand
        set(wert) { tresor.sperreAn = wert; sperreAnZustand = wert }

    // Beobachtbare Kopie der Einstellung, damit die Ansicht Änderungen mitbekommt.
    private var sperreAnZustand by mutableStateOf(tresor.sperreAn)

    /// Ob das Gerät selbst eine Displaysperre hat.
    fun geraetGesichert(): Boolean {
        // A missing KeyguardManager counts as an unsecured device.
        val km = kontext.getSystemService(KeyguardManager::class.java)
        return km?.isDeviceSecure == true
    }

    /// Ein eigener Code ist nötig, wenn die Sperre an ist, das Gerät aber weder
    /// gesichert ist noch ein Code festgelegt wurde.
    val codeFestlegenNoetig: Boolean
        get() = seite == Seite.Drin && sperreAn && !geraetGesichert() && !codeDa

    /**
     * Mirrors whether a code is stored, so the view updates when it is set or removed.
     */
    private var codeDa by mutableStateOf(tresor.sperrCode != null)

    var zurStartseite by mutableStateOf(false)
    var wiederDa by mutableIntStateOf(0)
        private set

    /// Die App kommt nach vorne: zählt wiederDa hoch und sperrt, wenn die
    /// Sperrregel es verlangt.
    fun vorne() {
        // Counted on every return, locked or not, so observers can react to each one.
        wiederDa++
        if (seite == Seite.Drin &&
            Sperrregel.mussSperren(sperreAn, frisch, hintenSeit, System.currentTimeMillis())
        ) gesperrt = true
        // Cleared after each return so the next decision only sees the next time in the
        // background.
        frisch = false
        hintenSeit = null
    }

    fun hinten() {
        // While locked, no background time is recorded, so hintenSeit stays as it was.
        if (!gesperrt) hintenSeit = System.currentTimeMillis()
    }

    /// Hebt die Sperre auf und setzt die Fehlversuche zurück.
    fun entsperrt() {
        gesperrt = false
        fehlversuche = 0
    }

    fun codeFestlegen(code: String) {
        // Only the hash is stored, never the code itself.
        tresor.sperrCode = Sperrregel.hashErzeugen(code)
        codeDa = true
        gesperrt = false
    }

    /// Nach fünf Fehlversuchen wird dreißig Sekunden lang kein Code angenommen.
    var pauseBis by mutableStateOf(0L)
        private set

    /// Prüft den Code gegen den gespeicherten Hash, außer während der Pause.
    fun codePruefen(code: String): Boolean {
        // Codes entered during the pause are rejected without being compared or counted as
        // failures.
        if (System.currentTimeMillis() < pauseBis) return false
        if (Sperrregel.hashPasst(code, tresor.sperrCode)) {
            entsperrt()
            return true
        }
        fehlversuche++
        if (fehlversuche >= 5) {
            // Example: the fifth wrong code at time t sets pauseBis to t + 30,000 and resets the
            // counter, so five more tries are allowed after the pause.
            fehlversuche = 0
            pauseBis = System.currentTimeMillis() + 30_000L
        }
        return false
    }

    /// Ausschalten löscht den Code endgültig.
    fun sperreAusschalten() {
        // Goes through the sperreAn setter, so the stored setting is switched off too.
        sperreAn = false
        tresor.sperrCode = null
        codeDa = false
        gesperrt = false
    }

    var erlaubnisGefragt: Boolean
        get() = tresor.erlaubnisGefragt
        set(v) { tresor.erlaubnisGefragt = v }

    val adresse get() = tresor.adresse

    // ═══════════════════════════════════════════════════════════════════
    // Vorschau
    // ═══════════════════════════════════════════════════════════════════

    data class CodeVorschau(
        val code: String,
        val adresse: String,
        val name: String,
        val traeger: String,
        val fachkraft: String,
        val schutz: Boolean,
    )

    data class EinladungVorschau(
        val code: String,
        val von: String,
    )

    data class Laden<T>(val wert: T, val fehler: String?)

    enum class Seite { Start, Drin, Eingestellt }
    enum class StartHinweis { Keiner, SelbstAbgemeldet, NichtMehrAngemeldet, ZugangAus }

}
