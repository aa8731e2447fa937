package de.evmenix.familie.daten

import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Suppress("SameParameterValue")
class Sitzung(internal val tresor: Tresor, private val bereich: CoroutineScope) {

    /** Welche Seite gerade gezeigt wird. */
    enum class Seite { Start, Drin, Eingestellt }

    /**
     * Zieht eine eigene Nachricht zurueck. Best-Effort: geht es schief, kommt
     * beim anschliessenden Laden der Stand vom Server.
     */
    suspend fun meZurueckziehen(id: Int) {
        runCatching {
            val api = meZentrale() ?: return@runCatching
            api.post("me/zurueckziehen", schluessel = null, body = org.json.JSONObject().put("id", id))
        }
        meLaden()
    }

    /** Markiert eine Nachricht als gesehen. */
    suspend fun meGesehen(id: Int) {
        // Failures are ignored, and the list is reloaded anyway.
        runCatching {
            val api = meZentrale() ?: return@runCatching
            api.post("me/gesehen", schluessel = null, body = org.json.JSONObject().put("id", id))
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
            body = org.json.JSONObject().put("aktion", "einladen"),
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
            val antwort = verbindung().get("start", schluessel, einloggen = true)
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
            val antwort = verbindung().get("fall/$id", schluessel, einloggen = true)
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
            val antwort = api.post("gesehen", schluessel = schluessel, body = JSONObject())
            // A reload happens only for a successful report under the same key.
            if (antwort is Verbindung.Antwort.Ok && Schluesselregel.gilt(schluessel, tresor.schluessel)) {
                meLaden()
            }
        }
    }

    private fun ablehnung(wort: String, json: JSONObject?, schluessel: String) {
        if (Schluesselregel.gilt(schluessel, tresor.schluessel)) ablehnungAuswerten(wort, json)
    }
}
