package de.evmenix.familie.daten

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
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
    private val kontext = context.applicationContext
    private val tresor = Tresor(kontext)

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
        OhneFachstelleAn.setAn(tresor.schluessel != null && tresor.ohneFachstelle)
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

    var wegAn by mutableStateOf(false)
        private set
    var einladungVorschau by mutableStateOf<String?>(null)
        private set
    var einladenOffen by mutableStateOf(false)
    var mailAn by mutableStateOf<String?>(null)
        private set
    var einladungAbgelehnt by mutableStateOf(false)
        private set

    private val meTresor = MeTresor(kontext)

    var me by mutableStateOf(
        meTresor.stand?.let { runCatching { MeLesen.stand(JSONObject(it)) }.getOrNull() }
    )
        private set
    var meDa by mutableStateOf(meTresor.eigen != null)
        private set
    var alterWeg by mutableStateOf(false)
        private set
    var gesperrt by mutableStateOf(false)
        private set

    private var frisch = true

    private var sperreAnZustand by mutableStateOf(tresor.sperreAn)
    var codeDa by mutableStateOf(tresor.sperrCode != null)
        private set
    var zurStartseite by mutableStateOf(false)
        private set
    var wiederDa by mutableIntStateOf(0)
        private set
    var pauseBis by mutableStateOf(0L)
        private set

    private var fehlversuche = 0
    private var hintenSeit: Long? = null
    private var meLaeuft = false
    private var zuletztGeprueft = 0L

    private fun verbindung(adresse: String = tresor.adresse) =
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

}
