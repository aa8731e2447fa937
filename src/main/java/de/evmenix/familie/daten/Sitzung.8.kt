package de.evmenix.familie.daten

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

class Sitzung(
    private val kontext: Context,
    private val tresor: Tresor,
) {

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
        val erster = verbindung().get("kontakt", schluessel, erlaubeUmzug = true)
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
        val code = verbindung().laden(pfad, schluessel, ziel, fortschritt)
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

}
