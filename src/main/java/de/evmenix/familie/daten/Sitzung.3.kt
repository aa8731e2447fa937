package de.evmenix.familie.daten

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class Sitzung(val app: Application) {

    val tresor = Tresor(app)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; launched work starts on
     * the main thread.
     */
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun vorschauAblehnen() {
        val code = vorschau ?: return
        // Cleared before launching, so a repeated call returns at the line above and sends nothing
        // twice.
        vorschau = null
        codeAbgelehnt = true
        anmeldeFehler = null
        bereich.launch {
            // Failures are swallowed: the rejection stays in effect locally even if the server
            // never receives it.
            runCatching {
                val verbindung = Verbindung  ("server.example", entwicklung, aktualisierer.meineVersion)
                verbindung.post(
                    "code/nein", null,
                    JSONObject().put("code", code.code),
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
        // Same order as vorschauAblehnen: cleared first, then the server is told in the background
        // with errors ignored.
        einladungVorschau = null
        einladungAbgelehnt = true
        bereich.launch {
            runCatching {
                val verbindung = zentrale()
                verbindung.post("code/nein", null, JSONObject().put("code", v.code))
            }
        }
    }
}
