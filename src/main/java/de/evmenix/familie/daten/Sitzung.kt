package de.evmenix.familie.daten

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.evmenix.familie.daten.Verbindung.Antwort
import java.io.File
import java.net.URI
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Die Sitzung: Anmelden, Tresor und Seitenfolge liegen hier.
 * Der Bildschirm zeigt nur, was sie hergibt.
 */
class Sitzung(context: Context) {

    enum class Seite { Start, Drin, Eingestellt }

    /** Was auf der Startseite als Grund gezeigt wird. */
    enum class StartHinweis { Keiner, SelbstAbgemeldet, NichtMehrAngemeldet, ZugangAus }

    /**
     * Keeps the application context, not the passed one, so the session holds no reference to an
     * Activity.
     */
    internal val kontext = context.applicationContext
    internal val tresor = Tresor(kontext)

    /** True, wenn die App als debuggable gebaut ist. */
    val entwicklung = (kontext.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * SupervisorJob means a failed launch does not cancel the others. Main means state writes from
     * launched work happen on the main thread.
     */
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val aktualisierer = Aktualisierer.holen(kontext)

    /** Wer schon einen Schlüssel im Tresor hat, startet gleich auf Seite.Drin. */
    var seite by mutableStateOf(if (tresor.schluessel != null) Seite.Drin else Seite.Start)
        private set

    init {
        // The stored ohneFachstelle flag only counts while a key exists. Without a key the flag is
        // always switched off.
        OhneFachstelleAn.an = tresor.schluessel != null && tresor.ohneFachstelle
    }

    /** Warum Seite.Start gezeigt wird. */
    var startHinweis by mutableStateOf(StartHinweis.Keiner)
        private set

    var traegerFuerSatz by mutableStateOf("")
        private set

    /** Das Anmeldeportal als Adresse, falls bekannt. */
    var portal by mutableStateOf<String?>(null)
        private set

    var zuAlt by mutableStateOf(false)
        private set

    /** Ob beim Anmelden gerade das Netz gefragt wird. */
    var anmeldenLaeuft by mutableStateOf(false)
        private set

    /** Warum das Anmelden gescheitert ist. */
    var anmeldeFehler by mutableStateOf<String?>(null)

    /** Adresse und Code fürs Anmelden; die Adresse kommt als Vorschlag aus dem Tresor. */
    var adresseVorschlag by mutableStateOf(tresor.adresse)
        private set
    var codeVorschlag by mutableStateOf<String?>(null)
    /** Was die App dem Code ansehen kann, bevor er gilt. */
    var vorschau by mutableStateOf<CodeVorschau?>(null)

    var traegerAus by mutableStateOf("")
        private set

    /** True, wenn der Anmeldecode abgelehnt wurde. */
    var codeAbgelehnt by mutableStateOf(false)

    var vorname by mutableStateOf(tresor.vorname)
        private set
    var traeger by mutableStateOf(tresor.traeger)
        private set
    var traegerTelefon by mutableStateOf(tresor.traegerTelefon)
        private set

    var start by mutableStateOf<Start?>(null)
        private set
    /** Wann die Daten geladen wurden. */
    var startStand by mutableStateOf<Long?>(null)
        private set

    var fall by mutableStateOf<FallBlatt?>(null)
        private set
    var fallStand by mutableStateOf<Long?>(null)
        private set

    var laedt by mutableStateOf(false)
        private set
    var ladeFehler by mutableStateOf<String?>(null)
        private set

    /**
     * Init blocks run in declaration order, so this block must stay below start and startStand.
     * Their delegates must exist before it assigns them.
     */
    init {
        berichteVergessen()
        // Zuletzt gespeicherte Startdaten gleich zeigen, bis neue geladen sind.
        if (seite == Seite.Drin) {
            // The name fields are taken from the Tresor, not from the cached JSON. If the JSON
            // fails to parse, start stays null.
            tresor.stand("start")?.let { (inhalt, stand) ->
                start = runCatching { Lesen.start(JSONObject(inhalt)) }.getOrNull()
                    ?.copy(
                        vorname = tresor.vorname,
                        traeger = tresor.traeger,
                        traegerTelefon = tresor.traegerTelefon,
                    )
                startStand = stand
            }
        }
    }

    private val meTresor = MeTresor(kontext)

    var me by mutableStateOf(
        meTresor.stand?.let { runCatching { MeLesen.stand(JSONObject(it)) }.getOrNull() }
    )
        private set
    var gesperrt by mutableStateOf(false)
        private set

    private var frisch = true

    var wiederDa by mutableIntStateOf(0)
        private set

    private var fehlversuche = 0
    private var hintenSeit: Long? = null
    private var meLaeuft = false
    private var zuletztGeprueft = 0L

    internal fun verbindung(adresse: String = tresor.adresse) =
        Verbindung(adresse, entwicklung, aktualisierer.meineVersion)

    // --- Anmelden und Einladen ----------------------------------------

    /**
     * Liest einen Anmeldelink oder, wenn gescannt, auch einen reinen Code.
     * Gibt false zurück, wenn der Inhalt nichts Brauchbares enthält.
     */
    fun linkLesen(inhalt: String, gescannt: Boolean = false): Boolean {
        // A bare code is accepted only when scanned. Typed or pasted text must be a full login
        // link.
        val link = Pruefung.anmeldelink(inhalt, entwicklung)
            ?: (if (gescannt) Pruefung.codeFinden(inhalt)?.let { Pruefung.Anmeldelink(it, null) } else null)
            ?: return false
        // A scanned link without a code is rejected, even if it carries an address.
        if (gescannt && link.code == null) return false
        // This runs before linkWeg, so its third argument already sees the address from the link.
        link.adresse?.let { adresseVorschlag = it }
        when (Pruefung.linkWeg(link, gescannt, adresseVorschlag.isNotBlank())) {
            Pruefung.LinkWeg.Pruefen -> {
                // A readable link without a code still counts as handled, so the result is true.
                val code = link.code ?: return true
                codeVorschlag = code
                // Clears the old preview, so it is not shown for the new code while the check
                // runs.
                vorschau = null
                bereich.launch { anmeldeCodePruefen(code) }
            }
            Pruefung.LinkWeg.Anmelden -> {
                val adresse = link.adresse ?: adresseVorschlag
                val code = link.code ?: return true
                // Clears the shown data before the new login, so older data is not shown
                // meanwhile.
                start = null
                startStand = null
                fall = null
                fallStand = null
                bereich.launch { anmelden(adresse, code) }
            }
            Pruefung.LinkWeg.Vorbelegen -> {
                link.code?.let { codeVorschlag = it }
            }
        }
        return true
    }

    /** Ein eingegebener 6-stelliger Code wird bereits hier geprüft:
     *  erst am Server, ob es eine Einladung ist – das geht ohne Adresse. */
    suspend fun anmeldeCodePruefen(codeEingabe: String): String? {
        // While a check is running, this returns null at once, which looks the same as success to
        // the caller.
        if (anmeldenLaeuft) return null
        // Spaces and hyphens are dropped, so "12-34 56" becomes "123456" and counts as a six-digit
        // invitation code.
        val bereinigt = codeEingabe.filterNot { it.isWhitespace() || it == '-' }
        if (bereinigt.isNotEmpty() && bereinigt.all { it.isDigit() }) {
            return if (bereinigt.length != 6) {
                // Exactly four digits get their own error word; any other digit-only length other
                // than six gets "code_form".
                val wort = if (bereinigt.length == 4) "code_vier" else "code_form"
                anmeldeFehler = wort
                wort
            } else {
                anmeldenLaeuft = true
                anmeldeFehler = null
                codeAbgelehnt = false
                einladungAbgelehnt = false
                try {
                    einladungPruefen(bereinigt)
                } finally {
                    anmeldenLaeuft = false
                }
            }
        }
        // Input that is not digits only is passed on uncleaned as a possible group code.
        val gruppenCode = Pruefung.codeFinden(codeEingabe)
        if (gruppenCode == null) {
            anmeldeFehler = "code_form"
            return "code_form"
        }
        anmeldenLaeuft = true
        anmeldeFehler = null
        codeAbgelehnt = false
        try {
            val antwort = zentrale().post(
                "code", null, JSONObject().put("code", gruppenCode),
            )
            return when (antwort) {
                is Verbindung.Antwort.Ok -> {
                    // die Antwort zeigen, bevor eingetragen wird
                    val adresse = Pruefung.adresseAusEingabe(
                        antwort.json.optString("adresse"), entwicklung,
                    )
                    // If the server's address is rejected, no preview is stored and "unbekannt" is
                    // returned.
                    if (adresse == null) {
                        anmeldeFehler = "unbekannt"
                        "unbekannt"
                    } else {
                        vorschau = CodeVorschau(
                            gruppenCode, adresse,
                            antwort.json.optString("name"),
                            antwort.json.optString("traeger"),
                            antwort.json.optString("fachkraft"),
                            antwort.json.optBoolean("schutz"),
                        )
                        // Null means the preview is ready. Nothing is entered until
                        // vorschauBestaetigen runs.
                        null
                    }
                }
                is Verbindung.Antwort.Fehler -> {
                    val wort = if (antwort.wort == "adresse") "kein_netz" else antwort.wort
                    // Without a JSON body, traegerAus becomes an empty string, not null.
                    traegerAus = antwort.json?.optString("traeger").orEmpty()
                    anmeldeFehler = wort
                    wort
                }
            }
        } finally {
            anmeldenLaeuft = false
        }
    }

    /** Sie haben die Daten gesehen und tragen den Code ein. */
    suspend fun vorschauBestaetigen(): String? {
        val gesehen = vorschau ?: return null
        // NonCancellable lets the registration finish even if the caller is cancelled. The preview
        // is cleared only on success, so a failed attempt can be confirmed again.
        return withContext(NonCancellable) {
            val fehler = anmelden(gesehen.adresse, gesehen.code)
            if (fehler == null) vorschau = null
            fehler
        }
    }

    var wegAn by mutableStateOf(false)

    // ===== Einladung =====

    /** Die Einladung, die hinter einem 6-stelligen Code steckt. */
    var einladungVorschau by mutableStateOf<EinladungVorschau?>(null)

    /** Ob das Einladen offen ist; nach erfolgreichem Anlegen wieder aus. */
    var einladenOffen by mutableStateOf(false)

    /** An welche Adresse zuletzt eine Einladung ging. */
    var mailAn by mutableStateOf<String?>(null)

    var einladungAbgelehnt by mutableStateOf(false)

    private fun zentrale(): Verbindung =
        Verbindung(Verbindung.ZENTRALE, entwicklung, aktualisierer.meineVersion)

    /** Fragt die Zentrale, ob „weg" an ist. */
    suspend fun wegPruefen() {
        val json = (zentrale().get("eltern/weg", null, false) as? Verbindung.Antwort.Ok)?.json
        // Any non-Ok answer or a missing "an" field leaves wegAn false.
        wegAn = json?.optBoolean("an") == true
    }

    /** Prüft einen Einladungscode am Server und merkt die Einladung vor. */
    private suspend fun einladungPruefen(code: String): String? {
        val antwort = zentrale().post(
            "code", null, JSONObject().put("code", code),
        )
        return when (antwort) {
            is Verbindung.Antwort.Ok -> {
                einladungVorschau = EinladungVorschau(
                    code, antwort.json.optString("von"))
                null
            }
            is Verbindung.Antwort.Fehler -> {
                // Serverfehler in die Wörter für die Anzeige übersetzen
                val wort = when (antwort.wort) {
                    "adresse" -> "kein_netz"
                    "code_fremd" -> "einladung_fremd"
                    "code_alt" -> "einladung_alt"
                    else -> antwort.wort
                }
                anmeldeFehler = wort
                wort
            }
        }
    }

    suspend fun anlegen(vorname: String, nachname: String, email: String): String? {
        val antwort = zentrale().post(
            "eltern/anlegen", null, JSONObject()
                .put("vorname", vorname.trim())
                .put("nachname", nachname.trim())
                .put("email", email.trim()),
        )
        return when (antwort) {
            is Verbindung.Antwort.Ok -> {
                mailAn = email.trim(); einladenOffen = false; null
            }
            is Verbindung.Antwort.Fehler -> when (antwort.wort) {
                "adresse", "aus" -> "aus"
                else -> antwort.wort
            }
        }
    }


    fun vorschauAblehnen() {
        val gezeigt = vorschau ?: return
        // Cleared before launching, so a repeated call returns at the line above and sends nothing
        // twice.
        vorschau = null
        codeAbgelehnt = true
        anmeldeFehler = null
        bereich.launch {
            // Failures are swallowed: the rejection stays in effect locally even if the server
            // never receives it.
            runCatching {
                val verbindung = zentrale()
                verbindung.post(
                    "code/nein", null,
                    JSONObject().put("code", gezeigt.code),
                )
            }
        }
    }

    /** Legt für den Fall eine Einladung an und lädt danach neu. */
    suspend fun einladungErzeugen(fallId: Int): Ergebnis {
        // Without a key nothing is sent and the caller gets "abgemeldet".
        val s = tresor.schluessel ?: return Ergebnis(false, "abgemeldet", "")
        val v = verbindung()
        val a = v.post("fall/$fallId/einladung", s, JSONObject())
        if (a is Verbindung.Antwort.Fehler) return Ergebnis(false, a.wort, pruefSatz(a.json))
        // Reloads only after a successful post.
        startLaden()
        return Ergebnis(true, "ok", "")
    }

    /** Moderationsaktion für einen Elternteil des Falls; Name und E-Mail werden getrimmt. */
    suspend fun elternModeration(fallId: Int, aktion: String, name: String = "", email: String = "", ja: Boolean = false): Ergebnis =
        handeln("fall/$fallId/eltern/moderation", JSONObject().put("aktion", aktion).put("name", name.trim()).put("email", email.trim()).put("ja", ja))
    suspend fun elternMelden(fallId: Int, eintragId: Int): Ergebnis =
        handeln("fall/$fallId/eltern/melden", JSONObject().put("eintrag", eintragId))

    /** Nimmt die angezeigte Einladung an; null bei Erfolg, sonst der Fehlerschlüssel. */
    suspend fun einladungAnnehmen(vorname: String, nachname: String, email: String): String? {
        val v = einladungVorschau ?: return null
        val inhalt = JSONObject().put("code", v.code)
            .put("vorname", vorname.trim())
            .put("nachname", nachname.trim())
            .put("email", email.trim())
        // Known server error words are mapped to app keys; any other word is passed through
        // unchanged.
        return when (val a = zentrale().post("einladung/annehmen", null, inhalt)) {
            is Verbindung.Antwort.Ok -> {
                // Stored trimmed, matching the address that was sent.
                mailAn = email.trim()
                einladungVorschau = null
                null
            }
            is Verbindung.Antwort.Fehler -> when (a.wort) {
                "code_fremd" -> "einladung_fremd"
                "code_alt" -> "einladung_alt"
                "adresse" -> "kein_netz"
                else -> a.wort
            }
        }
    }

    /** Einladung ablehnen: nichts anlegen, dem Server nur Bescheid geben. */
    fun einladungNein() {
        val v = einladungVorschau ?: return
        // Cleared first, then the server is told in the background with errors ignored.
        einladungVorschau = null
        einladungAbgelehnt = true
        bereich.launch {
            runCatching {
                val verbindung = zentrale()
                verbindung.post("code/nein", null, JSONObject().put("code", v.code))
            }
        }
    }

    /** Es gibt ein eigenes Konto auf diesem Gerät. */
    var meDa by mutableStateOf(meTresor.eigen != null)
        private set

    var alterWeg by mutableStateOf(false)


    /**
     * Meldet mit Adresse und Code an. Gibt null zurück, wenn die Anmeldung gelungen ist
     * oder schon eine läuft, sonst das Fehlerwort.
     */
    suspend fun anmelden(adresseEingabe: String, codeEingabe: String): String? {
        // A second call while a login is running returns null at once, so the caller cannot tell
        // it apart from a successful login.
        if (anmeldenLaeuft) return null
        val adresse = Pruefung.adresseAusEingabe(adresseEingabe, entwicklung)
        if (adresse == null) {
            anmeldeFehler = "adresse_fremd"
            return "adresse_fremd"
        }
        val code = Pruefung.codeFinden(codeEingabe)
        if (code == null) {
            anmeldeFehler = "code_form"
            return "code_form"
        }
        anmeldenLaeuft = true
        anmeldeFehler = null
        // Set before the request, so the entered address is kept even if the login fails.
        adresseVorschlag = adresse
        try {
            // Without a device model the name is sent as an empty string.
            val json = JSONObject().put("code", code).put("name", Build.MODEL ?: "")
            when (val antwort = verbindung(adresse).post("anmelden", null, json)) {
                is Verbindung.Antwort.Ok -> {
                    val schluessel = antwort.json.optString("schluessel")
                    // A blank key counts as failure before anything is stored, so the existing
                    // access data stays untouched.
                    if (schluessel.isBlank()) {
                        anmeldeFehler = "unbekannt"
                        return "unbekannt"
                    }
                    // Alte Daten weg und die neuen Zugangsdaten speichern, ohne dass eine Abmeldung dazwischenkommt
                    synchronized(Abmeldung.SPERRE) {
                        Abmeldung.allesWeg(kontext)
                        tresor.adresse = adresse
                        tresor.schluessel = schluessel
                        tresor.vorname = antwort.json.optString("vorname")
                        tresor.traeger = antwort.json.optString("traeger")
                        tresor.traegerTelefon = antwort.json.optString("traeger_telefon")
                    }
                    sperreZuruecksetzen()
                    vorname = tresor.vorname
                    traeger = tresor.traeger
                    traegerTelefon = tresor.traegerTelefon
                    // Clears every view of the previous account so none of its data shows under
                    // the new login.
                    start = null
                    startStand = null
                    fall = null
                    fallStand = null
                    ladeFehler = null
                    codeVorschlag = null
                    mailAn = null
                    einladenOffen = false
                    einladungVorschau = null
                    startHinweis = StartHinweis.Keiner
                    frisch = false
                    gesperrt = false
                    Hinweise.planen(kontext)
                    withContext(Dispatchers.Main) {
                        // Read before the page is set, so this is true only when the user was
                        // already logged in.
                        zurStartseite = seite == Seite.Drin
                        wiederDa += 1
                        seite = Seite.Drin
                    }
                    startLaden()
                    return null
                }
                is Verbindung.Antwort.Fehler -> {
                    // Only the "eingestellt" refusal is evaluated further; the error word is still
                    // stored and returned.
                    if (antwort.wort == "eingestellt") {
                        ablehnungAuswerten(antwort.wort, antwort.json)
                    }
                    anmeldeFehler = antwort.wort
                    return antwort.wort
                }
            }
        } finally {
            // Runs on every exit, including the early blank-key return and exceptions, so a failed
            // attempt never blocks later logins.
            anmeldenLaeuft = false
        }
    }

    private fun meZentrale(): Verbindung? = meTresor.eigen?.let {
        Verbindung(
            Verbindung.ZENTRALE,
            entwicklung,
            aktualisierer.meineVersion,
            mapOf(
                "X-Me-Code" to it.code,
                "X-Me-Geheimnis" to it.geheimnis,
            ),
        )
    }

    /** Das Zeichen des eigenen Kontos für den Takt; leer, wenn es kein Konto gibt. */
    fun meZeichen(takt: Long = MeZeichen.takt()): String {
        val eigen = meTresor.eigen ?: return ""
        return MeZeichen.zeichen(eigen.code, eigen.qr, takt)
    }

    suspend fun meAnlegen(vorname: String, nachname: String, geburtsdatumIso: String): String? {
        val json = JSONObject().put("vorname", vorname.trim()).put("nachname", nachname.trim())
            .put("geburtsdatum", geburtsdatumIso)
        return when (val e = zentrale().post("me/anlegen", null, json)) {
            is Verbindung.Antwort.Ok -> {
                meMerken(e.json); meLaden(); null
            }
            is Verbindung.Antwort.Fehler -> if (e.wort == "adresse") "kein_netz" else e.wort
        }
    }

    suspend fun meNeu(): String? {
        // Without an own account no request is sent and "unbekannt" is returned.
        val zentrale = meZentrale() ?: return "unbekannt"
        return when (val e = zentrale.post("me/neu", null, JSONObject())) {
            is Verbindung.Antwort.Ok -> {
                meMerken(e.json); meLaden(); null
            }
            is Verbindung.Antwort.Fehler -> if (e.wort == "adresse") "kein_netz" else e.wort
        }
    }



    private fun meMerken(daten: JSONObject) {
        meTresor.eigen = MeTresor.Eigen(
            daten.optString("code"),
            daten.optString("geheimnis"),
            daten.optString("qr"),
        )
        meTresor.stand = null
        me = null
        meDa = meTresor.eigen != null
    }

    /**
     * Laedt den me-Stand von der Zentrale und merkt ihn im Tresor. Antwortet der Server mit
     * 401 "unbekannt", wird der Tresor vergessen und die Eigenzeile ausgeblendet. Bringt der
     * Stand eine Anmeldung mit, wird sie gleich ausgefuehrt.
     */
    suspend fun meLaden() {
        val z = meZentrale() ?: return
        // Guards against overlapping loads. A call made while a load runs returns without loading.
        if (meLaeuft) return
        meLaeuft = true
        try {
            when (val a = z.get("me", null, true)) {
                is Antwort.Ok -> {
                    val stand = MeLesen.stand(a.json)
                    me = stand
                    // Drop "anmelden" before storing, so a reload from the vault never repeats the
                    // login. The parsed stand still carries it for the next lines.
                    a.json.remove("anmelden")
                    meTresor.stand = a.json.toString()
                    val anmelden = stand.anmelden
                    if (anmelden != null) {
                        meAnmelden(anmelden)
                    }
                }
                is Antwort.Fehler -> if (a.wort == "unbekannt" && a.code == 401) {
                    meTresor.vergessen()
                    me = null
                    meDa = false
                }
            }
        } finally {
            // Reset in finally so an error or cancellation does not block later loads.
            meLaeuft = false
        }
    }

    /**
     * Fuehrt eine vom Server mitgeschickte Anmeldung aus. Stand der Tresor bisher ohne
     * Fachstelle und verlangt die Anmeldung eine, wird der alte Schluessel zuerst abgemeldet.
     * Danach wird die Anmeldung bei der Zentrale bestaetigt.
     */
    private suspend fun meAnmelden(m: MeAnmeldung) {
        if (anmeldenLaeuft) return
        val alt = tresor.schluessel
        // Log off the old key only when moving from no Fachstelle to one. A failed logoff does not
        // stop the login.
        if (alt != null && tresor.ohneFachstelle && !m.ohneFachstelle) {
            runCatching {
                verbindung().post("abmelden", alt, JSONObject().put("grund", "fachstelle"))
            }
        }
        // Das Anmelden laeuft nicht abbrechbar zu Ende.
        val r = withContext(NonCancellable) { anmelden(m.adresse, m.code) }
        // Bestaetigt wird nur bei Erfolg oder bei altem bzw. fremdem Code.
        if (r != null && r != "code_fremd" && r != "code_alt") return
        runCatching {
            meZentrale()?.post("me/angemeldet", null, JSONObject().put("id", m.id))
        }
    }

    /** Fragt mit einem eingegebenen Code an; null bei Erfolg, sonst das Fehlerwort. */
    suspend fun meAnfragen(code: String): String? {
        val z = meZentrale() ?: return "unbekannt"
        val a = z.post("me/anfragen", null, JSONObject().put("code", MeZeichen.ziffern(code)))
        return when (a) {
            is Antwort.Ok -> { meLaden(); null }
            is Antwort.Fehler -> if (a.wort == "adresse") "kein_netz" else a.wort
        }
    }

    /** Beantwortet eine offene Anfrage; null bei Erfolg, sonst das Fehlerwort. */
    suspend fun meAntworten(id: Int, kennt: Boolean, annehmen: Boolean): String? {
        val z = meZentrale() ?: return "unbekannt"
        val a = z.post("me/antwort", null, JSONObject().put("id", id).put("kennt", kennt).put("annehmen", annehmen))
        return when (a) {
            is Antwort.Ok -> { meLaden(); null }
            is Antwort.Fehler -> if (a.wort == "adresse") "kein_netz" else a.wort
        }
    }


    /**
     * Zieht eine eigene Nachricht zurueck. Best-Effort: geht es schief, kommt
     * beim anschliessenden Laden der Stand vom Server.
     */
    suspend fun meZurueckziehen(id: Int) {
        runCatching {
            val api = meZentrale() ?: return@runCatching
            api.post("me/zurueckziehen", schluessel = null, inhalt = JSONObject().put("id", id))
        }
        meLaden()
    }

    /** Markiert eine Nachricht als gesehen. */
    suspend fun meGesehen(id: Int) {
        // Failures are ignored, and the list is reloaded anyway.
        runCatching {
            val api = meZentrale() ?: return@runCatching
            api.post("me/gesehen", schluessel = null, inhalt = JSONObject().put("id", id))
        }
        meLaden()
    }

    /** Ist die Verbindung zur Fachstelle da? */
    val ueberFachstelle: Boolean
        get() = seite == Seite.Drin && start?.ohneFachstelle == false

    /**
     * Laedt das andere Elternteil ein.
     *
     * Liefert das Ergebnis und, falls der Server einen http-Link mitschickt,
     * diesen Link.
     */
    suspend fun elternEinladen(fallId: Int): Pair<Ergebnis, String?> {
        val schluessel = tresor.schluessel
        if (schluessel == null) { weg(); return Ergebnis(false, "abgemeldet", "") to null }
        val antwort = verbindung().post(
            "fall/$fallId/eltern/moderation",
            schluessel = schluessel,
            inhalt = JSONObject().put("aktion", "einladen"),
        )
        val link = (antwort as? Verbindung.Antwort.Ok)?.json
            ?.optString("link").orEmpty().takeIf { it.startsWith("http") }
        return ergebnisAus(antwort, schluessel) to link
    }

    /** Laedt die Startdaten und merkt sie im Tresor. */
    suspend fun startLaden() {
        val schluessel = tresor.schluessel ?: return weg()
        laedt = true
        try {
            val antwort = verbindung().get("start", schluessel, vordergrund = true)
            // The key may have changed or been removed while waiting. Then the answer belongs to
            // another login and is dropped without touching any state.
            if (!Schluesselregel.gilt(schluessel, tresor.schluessel)) return
            when (antwort) {
                is Verbindung.Antwort.Ok -> {
                    val neu = Lesen.start(antwort.json)
                    tresor.ohneFachstelle = neu.ohneFachstelle
                    OhneFachstelleAn.an = neu.ohneFachstelle
                    tresor.vorname = neu.vorname
                    tresor.traeger = neu.traeger; tresor.traegerTelefon = neu.traegerTelefon
                    vorname = neu.vorname; traeger = neu.traeger; traegerTelefon = neu.traegerTelefon
                    start = neu
                    startStand = null
                    ladeFehler = null; zuAlt = false
                    tresor.standMerken("start", Lesen.startNurKommende(antwort.json).toString())
                    gesehenMelden(schluessel)
                }
                is Verbindung.Antwort.Fehler -> {
                    ablehnung(antwort.wort, antwort.json, schluessel)
                    ladeFehler = antwort.wort
                }
            }
        } finally {
            laedt = false
        }
    }

    /** Laedt einen Fall. */
    suspend fun fallLaden(id: Int) {
        val schluessel = tresor.schluessel ?: return weg()
        // Switching to another case clears the old one, so it never shows under the new id while
        // loading or after a failure.
        if (fall?.kopf?.id != id) { fall = null; fallStand = null }
        laedt = true
        try {
            val antwort = verbindung().get("fall/$id", schluessel, vordergrund = true)
            // The key may have changed during the request. Then the answer is dropped so no other
            // login's case is shown.
            if (!Schluesselregel.gilt(schluessel, tresor.schluessel)) return
            when (antwort) {
                is Verbindung.Antwort.Ok -> {
                    fall = Lesen.fall(antwort.json)
                    // Die eigene Erreichbarkeit im Tresor merken.
                    fall?.erreichbar?.ich?.let {
                        tresor.erreichbarVon = it.von
                        tresor.erreichbarBis = it.bis
                    }
                    fallStand = null
                    ladeFehler = null; zuAlt = false
                    tresor.standMerken("fall_$id", Lesen.fallNurKommende(antwort.json).toString())
                    gesehenMelden(schluessel)
                }
                is Verbindung.Antwort.Fehler -> {
                    ablehnung(antwort.wort, antwort.json, schluessel)
                    ladeFehler = antwort.wort
                    // Ersatzweise den gemerkten Stand zeigen, ohne vergangene Termine.
                    if (fall == null || fallStand != null) {
                        tresor.stand("fall_$id")?.let { (roh, stand) ->
                            fall = runCatching { ohneVergangene(Lesen.fall(JSONObject(roh))) }.getOrNull()
                            // The stored time is kept only if parsing worked, so no time is shown
                            // without a case.
                            fallStand = if (fall != null) stand else null
                        }
                    }
                }
            }
        } finally {
            laedt = false
        }
    }

    /** Entfernt vergangene Termine aus einem Fall.
     *  Naechster Termin wird der erste kommende, der kein Vorschlag ist; die
     *  Reihenfolge der uebrigen bleibt. */
    private fun ohneVergangene(f: FallBlatt): FallBlatt {
        val heute = LocalDate.now().toString()
        // The old next appointment goes first, so with [N, A, B] and A past, the list is [N, B].
        val kommende = listOfNotNull(f.naechster?.takeIf { it.kommt(heute) }) + f.kommende.filter { it.kommt(heute) }
        val neuerNaechster = kommende.firstOrNull { !it.istVorschlag }
        // Identity comparison removes exactly the chosen entry. An equal but separate entry stays
        // in the list.
        return f.copy(naechster = neuerNaechster, kommende = kommende.filterNot { it === neuerNaechster })
    }

    /** Liegt dieser Termin heute oder in der Zukunft? Ohne Datum zaehlt er als kommend. */
    private fun Termin.kommt(heute: String): Boolean = isoDatum.isBlank() || isoDatum >= heute

    /** Meldet im Hintergrund, dass gesehen wurde. */
    private fun gesehenMelden(schluessel: String) {
        val api = verbindung()
        bereich.launch {
            val antwort = api.post("gesehen", schluessel = schluessel, inhalt = JSONObject())
            // A reload happens only for a successful report under the same key.
            if (antwort is Verbindung.Antwort.Ok && Schluesselregel.gilt(schluessel, tresor.schluessel)) {
                meLaden()
            }
            hinweiseGesehen(schluessel)
        }
    }

    private fun ablehnung(wort: String, json: JSONObject?, schluessel: String) {
        if (Schluesselregel.gilt(schluessel, tresor.schluessel)) ablehnungAuswerten(wort, json)
    }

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


    // --- Adresse -----------------------------------------------

    /**
     * Lädt die Kontaktdaten. Bevorzugt direkt uns (`/kontakt`); liegt
     * die Adresse nicht bei uns, holen wir sie über den Fall.
     */
    suspend fun kontaktLaden(): Laden<Kontakt> {
        val schluessel = tresor.schluessel
        if (schluessel == null) {
            weg()
            return Laden(null, "abgemeldet")
        }
        val erster = verbindung().get("kontakt", schluessel, vordergrund = true)
        if (erster is Verbindung.Antwort.Ok) {
            return Laden(Lesen.kontakt(erster.json), null)
        }
        // Ein 404 ohne Fehlerangabe heißt: die Anschrift liegt nicht bei
        // uns, sondern hängt am Fall.
        val fallId = Startregeln.kontaktFall(start?.faelle ?: emptyList())
        // Without loaded start data the case list is empty, so no fallback case exists and the
        // error path below applies.
        if (adresseFehlt(erster) && fallId != null) {
            val dort = holen("fall/$fallId")
            val kontakt = dort.wert?.optJSONObject("kontakt")?.let { Lesen.kontakt(it) }
            // A reply without a "kontakt" object counts as a failure, using the server's error
            // word or "unbekannt".
            return Laden(kontakt, if (kontakt == null) dort.fehler ?: "unbekannt" else null)
        }
        // Reached for any failure other than that 404, or when no case is known to fall back to.
        // The rejection is passed on with the answer's word and body.
        ablehnung((erster as Verbindung.Antwort.Fehler).wort, erster.json, schluessel)
        return Laden(null, erster.wort)
    }

    /**
     * Meldet Änderungen an unseren Daten — Telefon, Mail und die
     * Anschrift. Gespeichert wird dort, wo die Adresse liegt: bei uns,
     * oder am Fall.
     */
    suspend fun kontaktMelden(k: Kontakt): Ergebnis {
        val schluessel = tresor.schluessel ?: run {
            weg()
            return Ergebnis(false, "abgemeldet", "")
        }
        val inhalt = JSONObject()
            .put("telefon", k.telefon.trim())
            .put("email", k.email.trim())
            .put("adresse", k.adresse.trim())
        val antwort = verbindung().post("kontakt", schluessel, inhalt)
        val fallId = Startregeln.kontaktFall(start?.faelle ?: emptyList())
        // We always try our own endpoint first. Only an address-missing 404 with a known case
        // sends the same body to the case instead.
        if (adresseFehlt(antwort) && fallId != null) {
            return handeln("fall/$fallId/kontakt", inhalt)
        }
        return ergebnisAus(antwort, schluessel)
    }

    // 404 ohne Feld "fehler": die Adresse liegt nicht bei uns.
    private fun adresseFehlt(a: Verbindung.Antwort): Boolean {
        // A 404 that carries a "fehler" field is a real error. Only a 404 without it, or with no
        // JSON body at all, means the address is held on the case.
        if (a is Verbindung.Antwort.Fehler && a.code == 404) {
            val json = a.json
            return json == null || !json.has("fehler")
        }
        return false
    }

    // --- Verfügbarkeit -----------------------------------------

    suspend fun verfuegbarkeitLaden(fallId: Int): Laden<Verfuegbarkeit?> {
        val r = holen("fall/$fallId/verfuegbarkeit")
        return Laden(r.wert?.let { Lesen.verfuegbarkeit(it) }, r.fehler)
    }

    suspend fun verfuegbarkeitSpeichern(
        fallId: Int,
        proPerson: Map<Int, Map<String, List<Handlungen.Fenster>>>,
        ab: String?, bis: String? = null, grund: String? = null, grundText: String? = null,
    ): Ergebnis {
        val inhalt = JSONObject()
            .put("ab", ab)
            .put("grund", grund)
            .put("personen", Handlungen.verfuegbarkeitJson(proPerson))
        // Unlike "ab" and "grund", these keys are left out entirely when blank.
        if (!bis.isNullOrBlank()) inhalt.put("bis", bis)
        if (!grundText.isNullOrBlank()) inhalt.put("grund_text", grundText.trim())
        return handeln("fall/$fallId/verfuegbarkeit", inhalt)
    }

    // --- Berichte ----------------------------------------------

    /**
     * Meldet etwas zu einem Bericht zurück, mit Art und Abschnitt.
     */
    suspend fun berichtRueckmelden(
        fallId: Int, bericht: Int, text: String, art: String?, abschnitt: String?,
    ): Ergebnis {
        val inhalt = JSONObject()
            .put("text", text.trim())
            .put("art", art)
            .put("abschnitt", abschnitt)
        return handeln("fall/$fallId/bericht/$bericht/rueckmeldung", inhalt)
    }

    /**
     * Lädt einen Bericht als PDF in den Zwischenspeicher.
     */
    suspend fun berichtLaden(fallId: Int, bericht: Int, fortschritt: ((Long, Long) -> Unit)? = null): Laden<File> =
        inZwischenspeicher("fall/$fallId/bericht/$bericht", vorne = "b-", endung = ".pdf", fortschritt)

    private suspend fun inZwischenspeicher(
        pfad: String, vorne: String, endung: String, fortschritt: ((Long, Long) -> Unit)? = null,
    ): Laden<File> {
        val schluessel = tresor.schluessel ?: run {
            weg()
            return Laden(null, "abgemeldet")
        }
        val dir = File(kontext.cacheDir, "berichte").apply { mkdirs() }
        // A random eight-character suffix keeps parallel downloads apart, for example
        // "b-1a2b3c4d.pdf" in cache/berichte.
        val ziel = File(dir, vorne + UUID.randomUUID().toString().take(8) + endung)
        val code = verbindung().laden(pfad, schluessel, ziel, fortschritt ?: { _, _ -> })
        if (code == 200) return Laden(ziel, null)

        // Any non-200 result removes the partly written file, so the cache only keeps complete
        // reports.
        ziel.delete()
        // The download returns only a status code; -1 is mapped to "kein_netz".
        val wort = when (code) {
            401 -> "abgemeldet"
            403 -> "gesperrt"
            404 -> "nicht_da"
            410 -> "eingestellt"
            426 -> "zu_alt"
            -1 -> "kein_netz"
            else -> "unbekannt"
        }
        // There is no JSON body here, so the rejection is handled from the word alone.
        ablehnung(wort, null, schluessel)
        return Laden(null, wort)
    }

    // --- Elternfreigabe ------------------------------------------

    /** Lädt die Elternangaben eines Falls. */
    suspend fun elternLaden(fallId: Int): Laden<Eltern?> {
        val r = holen("fall/$fallId/eltern")
        return Laden(r.wert?.let { Lesen.eltern(it) }, r.fehler)
    }

    /** Zustimmung geben oder verweigern. */
    suspend fun elternZustimmen(fallId: Int, ja: Boolean): Ergebnis =
        handeln("fall/$fallId/eltern/zustimmen", JSONObject().put("ja", ja))

    /** Freigabestufe ändern. */
    suspend fun elternStufe(fallId: Int, stufe: String): Ergebnis =
        handeln("fall/$fallId/eltern/stufe", JSONObject().put("stufe", stufe))

    suspend fun elternReaktion(fallId: Int, eintragId: Int, zeichen: String): Ergebnis =
        handeln("fall/$fallId/eltern/reaktion", JSONObject()
            .put("eintrag_id", eintragId).put("zeichen", zeichen))

    // Reaktion auf eine Nachricht.
    suspend fun nachrichtReaktion(fallId: Int, nachrichtId: Int, zeichen: String): Ergebnis =
        handeln("fall/$fallId/nachrichten/reaktion", JSONObject()
            .put("nachricht_id", nachrichtId).put("zeichen", zeichen))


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
        val leib = JSONObject().put("text", text.trim())
        // Optional fields are sent only when set; an antwortAuf of 0 or less means it is not a
        // reply.
        if (antwortAuf > 0) leib.put("antwort_auf", antwortAuf)
        if (termine.isNotBlank()) leib.put("termine", termine)
        if (trotzdem) leib.put("trotzdem", true)
        return handeln("fall/$fallId/eltern/nachricht", leib)
    }

    /// Sendet eine Anfrage zum Fall.
    suspend fun elternAnfrage(fallId: Int): Ergebnis =
        handeln("fall/$fallId/eltern/anfrage", JSONObject())

    // ═══════════════════════════════════════════════════════════════════
    // Elternbereich: Link, Pause und Dateien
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
        val ohneWarten = beimOeffnen || zuAlt
        // Opening the app or an outdated version skips the wait; otherwise checks run at most
        // every 6 * 3,600,000 ms = 21,600,000 ms, i.e. six hours after the last one.
        if (!ohneWarten && nun - zuletztGeprueft < 6 * 3_600_000L) return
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
    var codeDa by mutableStateOf(tresor.sperrCode != null)
        private set

    var zurStartseite by mutableStateOf(false)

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
        if (fehlversuche >= Sperrregel.FEHLVERSUCHE) {
            // Example: the fifth wrong code at time t sets pauseBis to t + 30,000 and resets the
            // counter, so five more tries are allowed after the pause.
            fehlversuche = 0
            pauseBis = System.currentTimeMillis() + Sperrregel.PAUSE_MS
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

    data class Laden<T>(val wert: T?, val fehler: String?)


}
