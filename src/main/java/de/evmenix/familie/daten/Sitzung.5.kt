package de.evmenix.familie.daten

import de.evmenix.familie.daten.Verbindung.Antwort
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sitzung: die laufende Anmeldung an die Zentrale.
 */
class Sitzung(
    val tresor: Tresor,
    private val meTresor: MeTresor,
) {

    private var meLaeuft = false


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
                verbindung().post("abmelden", alt, org.json.JSONObject().put("grund", "fachstelle"))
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

}
