package de.evmenix.familie.daten

/**
 * Reine Regeln für die Start‑Ansicht.
 */
object Startregeln {

    /** Ein Block‑Kopf: Titel und optional eine kleine Zeile darunter. */
    data class Kopf(val titel: String, val unter: String?) {
        /** Der Klartext fürs Vorlesen: Titel und Unterzeile. */
        val ansage: String get() = listOfNotNull(titel, unter).joinToString(", ")
    }

    /** Kopf eines Falls: Hilfeform kräftig, Kinder klein darunter; ist sie leer, stehen die Kinder allein, sonst [ohneNamen]. */
    fun kopf(f: FallKurz, ohneNamen: String): Kopf {
        // Trimming makes whitespace-only values count as empty, so they fall through to the next
        // branch.
        val form = f.hilfeform.trim()
        val kinder = f.kinder.trim()
        return when {
            // Empty kinder become null, so the spoken text has no trailing ", ".
            form.isNotEmpty() -> Kopf(form, kinder.ifEmpty { null })
            kinder.isNotEmpty() -> Kopf(kinder, null)
            else -> Kopf(ohneNamen, null)
        }
    }

    /** Welcher Ton einen Fall kennzeichnet – abgeleitet aus Bereich bzw. Hilfeform. */
    enum class Ton { Umgang, Familienhilfe, Neutral }

    /**
     * Bereich is trimmed and lowercased, so " SPF " still matches. An unknown non-empty Bereich
     * stays Neutral even when the Hilfeform mentions Umgang.
     */
    fun ton(f: FallKurz): Ton = when (f.bereich.trim().lowercase()) {
        "umg" -> Ton.Umgang
        "spf" -> Ton.Familienhilfe
        // Nur ohne Bereich entscheidet die Hilfeform
        "" -> if (f.hilfeform.contains("Umgang", ignoreCase = true)) Ton.Umgang else Ton.Neutral
        else -> Ton.Neutral
    }

    /** „So, 20.07." → „So". */
    fun kurzerTag(wochentag: String): String =
        wochentag.trim().take(2)

    /** Kurzform des nächsten Termins für die Karte: „So, 22.07. · 15:00". */
    fun terminKurz(n: NaechsterKurz): String {
        // kurzerTag keeps only the first two characters, so "So, 20.07." becomes "So". Blank parts
        // are dropped so that no stray separator appears: with date "22.07." and time "15:00" this
        // gives "So, 22.07. · 15:00", and with an empty time just "So, 22.07.".
        val tag = listOf(kurzerTag(n.wochentag), n.datum).filter { it.isNotBlank() }.joinToString(", ")
        return listOf(tag, n.zeit).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Sprachausgabe der Karte: Wort, Kopf, nächster Termin (oder [keinTermin]) und
     * gegebenenfalls die Marke.
     */
    fun termineAnsage(
        wort: String,
        kopf: Kopf,
        naechsterWort: String,
        keinTermin: String,
        n: NaechsterKurz?,
        marke: String?
    ): String {
        val termin = if (n == null) keinTermin
        else "$naechsterWort: " + Pruefung.terminAnsage(n.isoDatum, n.wochentag, n.datum, n.zeit, "", "")
        // listOfNotNull drops only a null marke; wort, the header and the appointment text are
        // always included.
        return listOfNotNull(wort, kopf.ansage, termin, marke).joinToString(", ")
    }

    /** Offene Zustimmungen werden als auffälliges Etikett gezeigt. */
    fun mitMarke(f: FallKurz) = f.zustimmungOffen > 0

    /**
     * Zahl ungelesener Nachrichten der Karte, nur wenn größer null.
     */
    fun chatZahl(f: FallKurz): Int? = f.ungelesen.takeIf { it > 0 }

    /** Berichte-Hinweis, sobald es mindestens einen Bericht gibt. */
    fun mitBerichten(f: FallKurz) = f.berichte > 0

    /** Verfügbarkeit eines Falls abfragen – nur bei genau EINEM lohnt der Sprung direkt dort hin. */
    fun verfuegbarkeitFall(faelle: List<FallKurz>): Int? = faelle.singleOrNull()?.id

    /** Verfügbarkeits‑Fläche zeigen, sobald es überhaupt einen Fall gibt. */
    fun mitVerfuegbarkeit(faelle: List<FallKurz>) = faelle.isNotEmpty()

    /** Kontakt‑Sprung: Id des ersten Falls, sonst null. */
    fun kontaktFall(faelle: List<FallKurz>): Int? = faelle.firstOrNull()?.id

    /**
     * Der persönliche Gruß: mit Vornamen über [hallo], ohne Vornamen [ohne].
     */
    fun gruss(vorname: String, hallo: (String) -> String, ohne: String): String =
        vorname.trim().takeIf { it.isNotEmpty() }?.let(hallo) ?: ohne
}
