package de.evmenix.familie.daten

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Sitzung(
    app: Application,
    private val entwicklung: Boolean,
    private val aktualisierer: Aktualisierer,
) {

    private val kontext = app.applicationContext
    private val tresor = Tresor(app)
    private val meTresor = MeTresor(app)

    enum class Seite {
        Start,
        Drin,
        Eingestellt,
    }

    enum class StartHinweis {
        Keiner,
        SelbstAbgemeldet,
        NichtMehrAngemeldet,
        ZugangAus,
    }

    var me: MeStand? by mutableStateOf(null)
        private set

    /** Es gibt ein eigenes Konto auf diesem Gerät. */
    var meDa by mutableStateOf(meTresor.eigen != null)
        private set

    var alterWeg by mutableStateOf(false)

    private var frisch = false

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
            "zentrale.example",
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

}
