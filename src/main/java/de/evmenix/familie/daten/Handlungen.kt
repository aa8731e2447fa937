package de.evmenix.familie.daten

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handlungen – reine, Android-freie Helfer für den Verfügbarkeits-
 * wochenplan (Zeiten als „HH:MM", Wochenfenster) und die Handlungskarte
 * (Kartenwoche, Lesen einer Änderungsbitte).
 */
object Handlungen {

    val WOCHENTAGE: List<String> = listOf(
        "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag",
    )
    private val DEUTSCH = Locale.GERMANY

    data class Fenster(val von: Int, val bis: Int) {
        /**
         * Valid means starting before 24:00, lasting at least one 15-minute step, and ending no
         * later than 1440 (24:00).
         */
        val gueltig get() = von in 0..<TAG_MINUTEN && von + SCHRITT <= bis && bis <= TAG_MINUTEN
    }

    /** „18:00" → Minuten seit Mitternacht; null bei Ungültigem. */
    fun minuten(hm: String?): Int? {
        // Only the start is anchored, so trailing text is ignored: "18:00 Uhr" still gives 1080.
        val m = Regex("^(\\d{1,2}):(\\d{2})").find(hm?.trim() ?: return null) ?: return null
        val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
        // 24:00 is accepted only as exactly 1440, the end of the day; "24:15" and "25:00" give
        // null.
        return if (h <= 24 && min <= 59 && !(h == 24 && min > 0)) h * 60 + min else null
    }

    /** Minuten → „18:00". */
    fun hm(minuten: Int): String = "%02d:%02d".format(Locale.ROOT, minuten / 60, minuten % 60)

    /** Uhrzeit als sanfter Satzteil: „18 Uhr", „4:30 Uhr". */
    fun uhrWort(minuten: Int): String {
        val h = minuten / 60; val m = minuten % 60
        return if (m == 0) "$h Uhr" else "%d:%02d Uhr".format(Locale.ROOT, h, m)
    }

    // ── Zeit-Schritte in 15-Minuten-Rastern ──────────────────────────────

    const val SCHRITT = 15
    const val BEGINN_FRUEH = 6 * 60      // 06:00
    const val BEGINN_SPAET = 22 * 60     // 22:00
    const val TAG_MINUTEN = 24 * 60

    /** Auf das 15-Minuten-Raster abrunden („14:07" → „14:00"). */
    fun raster(minuten: Int): Int = (minuten / SCHRITT) * SCHRITT

    /**
     * Rounds down before stepping, so 14:07 stepped up gives 14:15, not 14:22. coerceIn throws if
     * unten exceeds oben.
     */
    fun schritt(minuten: Int, richtung: Int, unten: Int, oben: Int): Int =
        (raster(minuten) + richtung * SCHRITT).coerceIn(unten, oben)

    /** „Von" ± ein Schritt (geklemmt), „Bis" bleibt mindestens einen Schritt dahinter. */
    fun vonSchieben(f: Fenster, richtung: Int): Fenster {
        val von = schritt(f.von, richtung, 0, TAG_MINUTEN - SCHRITT)
        // Pushes bis along so the window stays at least one step long.
        return f.copy(von = von, bis = maxOf(f.bis, von + SCHRITT))
    }

    /** „Bis" ± ein Schritt (geklemmt). */
    fun bisSchieben(f: Fenster, richtung: Int): Fenster =
        f.copy(bis = schritt(f.bis, richtung, f.von + SCHRITT, TAG_MINUTEN))

    /** Höchstens so viele Fenster pro Tag. */
    const val HOECHSTENS_FENSTER = 4

    /** Das nächste Fenster des Tages: frei nach dem Ende des letzten mit +1 h Puffer,
     *  ein Büroschnitt (09–17) am Anfang; null bei Tagesfülle oder Obergrenze. */
    fun weiteresFenster(liste: List<Fenster>): Fenster? {
        if (liste.size >= HOECHSTENS_FENSTER) return null
        // Takes the window that ends latest, not the last list entry. An empty day starts at
        // 09:00–17:00.
        val letztes = liste.maxByOrNull { it.bis }
            ?: return Fenster(9 * 60, 17 * 60)
        // Example: the latest window ends 20:00, giving 21:00–23:00. If it ends 22:30, the result
        // is 23:30–24:00. If it ends 23:00, there is no room and the result is null.
        val von = letztes.bis + 60
        if (von + SCHRITT > TAG_MINUTEN) return null
        return Fenster(von, minOf(letztes.bis + 3 * 60, TAG_MINUTEN))
    }

    /** Wire-Array `[["08:00","12:00"], …]` → sortierte Liste; Ungültiges fällt weg. */
    fun fensterLesen(a: JSONArray?): List<Fenster> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val paar = a.optJSONArray(i) ?: return@mapNotNull null
            val von = minuten(paar.optString(0)) ?: return@mapNotNull null
            val bis = minuten(paar.optString(1)) ?: return@mapNotNull null
            // Both ends are rounded down before checking, so "08:05"–"08:14" becomes 08:00–08:00
            // and is dropped.
            Fenster(raster(von), raster(bis)).takeIf { it.gueltig }
        }.sortedBy { it.von }
    }

    /** Die Wochenplan-Arbeitskopie als Wire-Objekt `{"<id>": {Montag: [["08:00","12:00"], …], …}, …}`. */
    @Throws(JSONException::class)
    fun verfuegbarkeitJson(proPerson: Map<Int, Map<String, List<Fenster>>>): JSONObject {
        val out = JSONObject()
        proPerson.forEach { (id, tage) ->
            val person = JSONObject()
            WOCHENTAGE.forEach { tag ->
                val paare = JSONArray()
                // Invalid windows are dropped silently. A missing day still gets an empty array,
                // so all seven keys are always written.
                tage[tag].orEmpty().filter { it.gueltig }.sortedBy { it.von }.forEach { f ->
                    paare.put(JSONArray().put(hm(f.von)).put(hm(f.bis)))
                }
                person.put(tag, paare)
            }
            out.put(id.toString(), person)
        }
        return out
    }

    /** Zusammenfassungszeile eines Tages: „9–12 Uhr, 14–17 Uhr". */
    fun fensterZeile(liste: List<Fenster>): String =
        liste.sortedBy { it.von }
            .joinToString(", ") { "${kurz(it.von)}–${kurz(it.bis)} Uhr" }

    /** Kurzform 9:00 → „9", 9:30 → „9:30". */
    fun kurz(minuten: Int): String =
        if (minuten % 60 == 0) "${minuten / 60}" else "%d:%02d".format(Locale.ROOT, minuten / 60, minuten % 60)

    /** Mindestlänge eines Grundes (ohne Leerraum). */
    const val GRUND_MIN = 3

    /** Grund-Pflichtfeld: mind. 3 Zeichen ohne Leerraum. */
    fun grundReicht(text: String): Boolean = text.count { !it.isWhitespace() } >= GRUND_MIN

    // ── Änderungsbitten ───

    /** Tag → nächster Tag → übernächster … (n Tage ab `ab`). */
    fun tage(ab: LocalDate, anzahl: Int): List<LocalDate> =
        (0 until anzahl).map { ab.plusDays(it.toLong()) }

    /** „So 23.11." */
    fun tagKurz(d: LocalDate): String {
        // dayOfWeek runs from 1 (Monday) to 7 (Sunday).
        val wt = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")[d.dayOfWeek.value - 1]
        return "$wt ${d.format(DateTimeFormatter.ofPattern("dd.MM.", DEUTSCH))}"
    }

    /** „Sonntag, 23. November" */
    fun tagLang(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", DEUTSCH))

    /** Wire-Paar (ISO-Daten) → kompakter Anzeigebereich: im selben Jahr
     *  „23.11. – 30.11.2025", sonst „29.12.2025 – 03.01.2026"; ohne gültiges Ende nur der Anfang. */
    fun aenderungDaten(von: String?, bis: String?): Pair<String, String?>? {
        // A missing or unparseable start makes the whole result null.
        val a = try { LocalDate.parse(von ?: return null) } catch (_: Throwable) { return null }
        // A missing or unparseable end yields only the full start date, with null as the second
        // value.
        val b = bis?.let { try { LocalDate.parse(it) } catch (_: Throwable) { null } } ?: return Pair(
            a.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", DEUTSCH)), null,
        )
        val voll = DateTimeFormatter.ofPattern("dd.MM.yyyy", DEUTSCH)
        return if (a.year == b.year) Pair(a.format(DateTimeFormatter.ofPattern("dd.MM.", DEUTSCH)), b.format(voll))
        else Pair(a.format(voll), b.format(voll))
    }

    /** Eine Woche nach dem ISO-Datum; null bei Ungültigem. */
    fun eineWocheSpaeter(isoDatum: String): LocalDate? =
        try { LocalDate.parse(isoDatum).plusDays(7) } catch (_: Throwable) { null }

    /** Klemm-Helfer für ±15-Minuten-Schritte. */
    fun kannRauf(minuten: Int, oben: Int) = minuten < oben
    fun kannRunter(minuten: Int, unten: Int) = minuten > unten
}
