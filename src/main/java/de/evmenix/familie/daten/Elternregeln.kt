package de.evmenix.familie.daten

import java.net.URLEncoder
import java.util.Locale

/**
 * Die reinen Regeln rund um "Eltern informieren". Keine Darstellung, keine Eingabe:
 * was ein Schalter bedeutet, was auf der Kachel steht, was gesendet werden darf.
 *
 * Die Stufen stehen in der Reihenfolge ohne < mitlesen < freigabe < nur_ueber_mich.
 */
object Elternregeln {

    /** Mehr als 20 MB erst gar nicht hochladen. */
    const val HOECHSTENS_BYTES = 20L * 1024 * 1024

    /** Die wählbaren Schalter. */
    val KNOEPFE = listOf("ohne", "mitlesen", "freigabe")

    /** Die Stufe nach dem Text; Unbekanntes gilt als [Freigabe]. */
    enum class Stufe { Ohne, Mitlesen, Freigabe, NurUeberMich }

    /** Was die Absprache gerade IST. */
    enum class Zustand { Aus, Zustimmung, WartetAnderer, Aktiv, NurFachkraft, NurLesen, Ruht }

    fun stufe(s: String): Stufe = when (s) {
        "freigabe" -> Stufe.Freigabe
        "nur_ueber_mich" -> Stufe.NurUeberMich
        "mitlesen" -> Stufe.Mitlesen
        "ohne" -> Stufe.Ohne
        else -> Stufe.Freigabe
    }

    /** Der Zustand ist NUR HIER zu Hause. Einmal gelesen, in jedem Bildschirm gleich verstanden. */
    fun zustand(status: String, stufe: String): Zustand = when (status) {
        "aus" -> Zustand.Aus
        "zustimmung" -> Zustand.Zustimmung
        "wartet_anderer" -> Zustand.WartetAnderer
        "ruht" -> Zustand.Ruht
        "nur_lesen" -> Zustand.NurLesen
        // `nur_ueber_mich` hat keinen eigenen Zustand — steht eine aktive Absprache
        // auf dieser Stufe, wirkt sie über Fachkräfte.
        "nur_fachkraft" -> Zustand.NurFachkraft
        "aktiv" -> if (stufe(stufe) == Stufe.NurUeberMich) Zustand.NurFachkraft else Zustand.Aktiv
        else -> Zustand.Aus
    }

    fun zustand(e: Eltern): Zustand = zustand(e.status, e.stufe)

    /** Taucht der Fall in der Liste auf? */
    fun zeigen(f: FallKurz): Boolean = f.eltern?.let {
        // A case whose status is off still appears while a link or a request is pending.
        zustand(it.status, it.stufe) != Zustand.Aus || it.link || it.anfrage
    } ?: false

    fun faelle(faelle: List<FallKurz>): List<FallKurz> = faelle.filter { zeigen(it) }

    /** Was die Kachel herzeigt. */
    enum class Kurz { NiemandLiestMit, LiestMit, LiestZuerst, NurUeberFachkraft, ZustimmungFehlt, WartetAufAnderen, NurLesen, Ruht }

    fun kurz(status: String, stufe: String): Kurz? = when (zustand(status, stufe)) {
        Zustand.Aus -> null
        Zustand.WartetAnderer -> Kurz.WartetAufAnderen
        Zustand.Zustimmung -> Kurz.ZustimmungFehlt
        Zustand.NurFachkraft -> Kurz.NurUeberFachkraft
        Zustand.Ruht -> Kurz.Ruht
        Zustand.NurLesen -> Kurz.NurLesen
        // Only a "nur_ueber_mich" stage never lands here, because zustand turns it into
        // NurFachkraft. Freigabe and unknown stages read as LiestZuerst.
        Zustand.Aktiv -> when (stufe(stufe)) {
            Stufe.Ohne -> Kurz.NiemandLiestMit
            Stufe.Mitlesen -> Kurz.LiestMit
            else -> Kurz.LiestZuerst
        }
    }

    /** Nie eine Null auf der Kachel. */
    fun neuZahl(e: ElternKurz?): Int? = e?.neu?.takeIf { it > 0 }

    /** Die Stufe, die als Satz gezeigt wird. `null` heißt: kein Satz. */
    fun stufenSatz(e: Eltern): Stufe? = when (zustand(e)) {
        Zustand.Aus, Zustand.Ruht -> null
        // A "nur_fachkraft" status can carry any stage, so the sentence is always the NurUeberMich
        // one.
        Zustand.NurFachkraft -> Stufe.NurUeberMich
        else -> stufe(e.stufe)
    }

    /** Der "gelesen"-Satz entfällt, solange nur über Fachkräfte gesprochen wird. */
    fun gelesenSatz(e: Eltern): Boolean = e.gelesenSatz && zustand(e) != Zustand.NurFachkraft

    fun mitEingabe(e: Eltern): Boolean = zustand(e) == Zustand.Aktiv
    fun zurFreigabe(e: Eltern): Boolean = stufe(e.stufe) == Stufe.Freigabe

    /** Die wählbaren Schalter, die für diese Eltern angeboten werden, in fester Reihenfolge. */
    fun knoepfe(e: Eltern): List<String> = KNOEPFE.filter { it in e.knoepfe }

    /** Die Stufen in ihrer Reihenfolge. */
    private val REIHE = listOf("ohne", "mitlesen", "freigabe", "nur_ueber_mich")

    /**
     * Unknown current stages count as the lowest one. An unknown new stage gets index -1 and
     * always counts as loosening. Example: "freigabe" (2) to "mitlesen" (1) loosens; "ohne" to
     * "mitlesen" does not.
     */
    fun lockert(jetzt: String, neu: String): Boolean = REIHE.indexOf(neu) < REIHE.indexOf(jetzt).coerceAtLeast(0)

    /** Angenommen werden kann nur, was noch auf DIR wartet und nicht von dir selbst kommt. */
    fun antwortMoeglich(v: ElternVorschlag): Boolean = !v.ichZugestimmt && v.von != "du"

    /** Dasselbe am Tagebuch-Eintrag, nur für offene Vorschläge. */
    fun antwortMoeglich(v: ElternEreignis): Boolean =
        v.art == "vorschlag" && v.status == "offen" && !v.ichZugestimmt && v.von != "du"

    /** Zurückziehen darf nur, wer den offenen Vorschlag selbst gemacht hat. */
    fun zurueckziehenMoeglich(v: ElternEreignis): Boolean =
        v.art == "vorschlag" && v.status == "offen" && v.von == "du"

    /** Wie viel heute noch frei ist; negativ heißt: kein Hinweis. */
    fun heuteHinweis(e: Eltern): Int? = e.heuteFrei.takeIf { it >= 0 }

    /** Sendbar, solange mit den Eltern gesprochen wird und heute noch etwas frei ist. */
    fun sendenMoeglich(e: Eltern): Boolean = mitEingabe(e) && e.heuteFrei != 0

    /** Was mit einem eigenen gesendeten Satz GERADE IST. */
    enum class Stand { Keiner, LiegtBeiFachkraft, NichtWeitergegeben, NichtVerschickt }

    /**
     * The sender check comes first, so entries from others are always Keiner, whatever their
     * stand.
     */
    fun stand(e: ElternEintrag): Stand = when {
        !e.vonMir -> Stand.Keiner
        e.stand == "wartet" -> Stand.LiegtBeiFachkraft
        e.stand == "nicht_weitergegeben" -> Stand.NichtWeitergegeben
        e.stand == "stopp" -> Stand.NichtVerschickt
        else -> Stand.Keiner
    }

    /** Wie viele eigene Sätze nicht weitergegeben wurden. */
    fun nichtWeitergegeben(e: Eltern): Int =
        e.eintraege.count { stand(it) == Stand.NichtWeitergegeben }

    /** Zurücknehmen darf, wer JA gesagt hat, solange die Absprache wartet oder wirkt. */
    fun zuruecknehmenMoeglich(e: Eltern): Boolean =
        e.ichZugestimmt && zustand(e) in setOf(Zustand.WartetAnderer, Zustand.Aktiv, Zustand.NurFachkraft)

    /**
     * Der Pfad einer Elterndatei. Vom Namen bleibt nur der letzte Teil nach `/` oder `\`,
     * höchstens 120 Zeichen; ein leerer Name wird zu "Datei".
     */
    fun dateiPfad(fallId: Int, name: String): String {
        // Only the last path part is kept, so "C:\a\b.pdf" becomes "b.pdf". The fallback is
        // applied before the cut to 120 characters, so the result is never empty.
        val sauber = name.substringAfterLast('/').substringAfterLast('\\').trim()
            .ifEmpty { "Datei" }.take(120)
        // URLEncoder writes spaces as "+". They become "%20" here, while a real "+" in the name is
        // already encoded as "%2B".
        return "fall/$fallId/eltern/datei?name=" +
            URLEncoder.encode(sauber, "UTF-8").replace("+", "%20")
    }

    fun groesse(bytes: Long): String = when {
        // The German locale gives a decimal comma, so 1572864 bytes shows as "1,5 MB". Below 1 KB
        // the display still says "1 KB", never "0 KB".
        bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.GERMANY, bytes / (1024.0 * 1024.0))
        else -> "${(bytes / 1024).coerceAtLeast(1)} KB"
    }

    /** Schon vor dem Hochladen prüfen, ob die Datei zu groß ist. */
    fun zuGross(bytes: Long): Boolean = bytes > HOECHSTENS_BYTES
}
