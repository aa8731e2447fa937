package de.evmenix.familie.daten

import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Reine Prüf- und Formlogik der Familien-App: Träger-Adressen, Anmeldecodes, Anmeldelinks,
 * Nachfragezeiten und Terminansagen. Mehrdeutige oder ungültige Eingaben ergeben **null**.
 */
object Pruefung {
    /**
     * Akzeptierte Code-Zeichen: Großbuchstaben ohne I, L und O, Ziffern ohne 0 und 1.
     */
    const val CODE_ZEICHEN = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private val CODE_IM_TEXT = Regex("")
    private val HOST = Regex("")
    private val DEUTSCH = Locale.GERMANY

    /**
     * Die kanonische Träger-Adresse (Host, alles klein), oder **null**. Erlaubt sind nur Hosts
     * der Träger-Domain; im Entwicklungsmodus zusätzlich Hosts unter `.localhost`, diese mit
     * angehängtem Port, wenn einer angegeben ist.
     */
    fun traegerAdresse(host: String, port: Int, entwicklung: Boolean): String? {
        val h = host.trim().lowercase(Locale.ROOT)
        if (!HOST.matches(h)) return null
        val istProd = h.endsWith(".traeger.example")
        val istLokal = entwicklung && h.endsWith(".localhost")
        if (!istProd && !istLokal) return null
        val p = if (istProd || port <= 0) "" else ":$port"
        return h + p
    }

    /**
     * Überführt eine von Hand eingegebene Adresse (mit oder ohne Schema, Pfad oder Query) in die
     * kanonische Träger-Adresse, oder **null**.
     */
    fun adresseAusEingabe(text: String?, entwicklung: Boolean): String? {
        val roh = text?.trim()
        if (roh.isNullOrEmpty()) return null
        val s = roh.removePrefix("https://").removePrefix("http://")
        val kopf = s.substringBefore('/').substringBefore('?')
        if (kopf.isEmpty() || ' ' in kopf) return null
        val host = kopf.substringBefore(':')
        val portRoh = kopf.substringAfter(':', "")
        val port = portRoh.toIntOrNull() ?: -1
        if (':' in kopf && port <= 0) return null // Doppelpunkt ohne gültigen Port
        return traegerAdresse(host, port, entwicklung)
    }

    /**
     * Normalform eines handgetippten Codes (ohne Leerraum und Bindestriche, groß geschrieben),
     * oder **null**, wenn das kein Code ist.
     */
    fun codeNormal(text: String?): String? {
        if (text == null) return null
        val c = text.filter { !it.isWhitespace() && it != '-' }.uppercase(Locale.ROOT)
        return if (Regex("").matches(c)) c else null
    }

    /**
     * Sucht den Code in einem freien Text, oder **null**. Sich überlappende Treffer bilden einen
     * Lauf; aus jedem Lauf zählt der Treffer mit den meisten Ziffern. Gewählt wird der letzte
     * Kandidat mit Ziffer, sonst der letzte überhaupt.
     */
    fun codeFinden(text: String?): String? {
        if (text == null || text.isBlank()) return null
        val u = text.uppercase(Locale.ROOT)
        // Treffer sammeln, die Suche rückt jeweils nur ein Zeichen hinter den Trefferbeginn vor
        val laeufe = mutableListOf<MutableList<MatchResult>>()
        var i = 0
        while (i < u.length) {
            val m = CODE_IM_TEXT.find(u, i) ?: break
            val letzter = laeufe.lastOrNull()
            if (letzter != null && m.range.first <= letzter.last().range.last) {
                letzter.add(m) // überlappt den vorigen Treffer: gleicher Lauf
            } else {
                laeufe.add(mutableListOf(m))
            }
            i = m.range.first + 1
        }
        // Je Lauf der erste Treffer mit den meisten Ziffern
        val echte: List<MatchResult> = laeufe.mapNotNull { lauf ->
            lauf.reduceOrNull { bestes, neu ->
                val bestZiffern = bestes.value.count(Char::isDigit)
                val neuZiffern = neu.value.count(Char::isDigit)
                if (bestZiffern < neuZiffern) neu else bestes
            }
        }
        val kandidaten = echte.map { it.groupValues[1] + it.groupValues[2] }
        return kandidaten.lastOrNull { k -> k.any(Char::isDigit) }
            ?: kandidaten.lastOrNull()
    }

    /**
     * Der in [text] gefundene Code, siehe [codeFinden]. Ohne Treffer bleibt der rohe Text.
     */
    fun codeImFeld(text: String): String = codeFinden(text) ?: text

    /**
     * Welcher Weg für einen gelesenen Anmeldelink genommen wird.
     */
    fun linkWeg(link: Anmeldelink, gescannt: Boolean, adresseBekannt: Boolean): LinkWeg = when {
        // Ohne Code kann nur vorbelegt werden
        link.code == null -> LinkWeg.Vorbelegen
        // Gescannt oder ausdrücklich verlangt: erst prüfen
        gescannt || link.pruefen -> LinkWeg.Pruefen
        link.adresse == null && !adresseBekannt -> LinkWeg.Vorbelegen
        else -> LinkWeg.Anmelden
    }

    /** Ein gelesener Anmeldelink in kanonischer Form. */
    data class Anmeldelink(val code: String?, val adresse: String?, val pruefen: Boolean = false)

    /** Möglicher Weg nach dem Lesen eines Anmeldelinks, siehe [linkWeg]. */
    enum class LinkWeg { Pruefen, Anmelden, Vorbelegen }

    /**
     * Liest einen Anmeldelink (http(s) oder das eigene Schema der App), oder **null**.
     */
    fun anmeldelink(inhalt: String?, entwicklung: Boolean): Anmeldelink? {
        if (inhalt == null || inhalt.isBlank()) return null
        val uri = runCatching { URI(inhalt.trim()) }.getOrNull() ?: return null
        val segmente = (uri.rawPath ?: "").trim('/').split(*charArrayOf()).filter { it.isNotEmpty() }
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> {
                // Über http nur im Entwicklungsmodus
                if (uri.scheme == "http" && !entwicklung) return null
                val traeger = traegerAdresse(uri.host ?: return null, uri.port, entwicklung) ?: return null
                val i = segmente.indexOfFirst { it == "anmelden" || it == "zettel" }
                // Der Code muss das letzte Segment sein und direkt dahinter folgen
                if (i < 0 || i != segmente.size - 2) return null
                val code = codeNormal(segmente[i + 1]) ?: return null
                Anmeldelink(code, traeger, pruefen(uri.rawQuery))
            }
            "evmenix-familie" -> {
                // Eigenes Schema: nur der Host "anmelden" ist gültig
                if (uri.host?.lowercase(Locale.ROOT) != "anmelden") return null
                val code = segmente.firstOrNull()?.let { codeNormal(it) ?: return null }
                val adresse = abfrage(uri.rawQuery, "adresse")?.let { adresseAusEingabe(it, entwicklung) ?: return null }
                if (code == null && adresse == null) null else Anmeldelink(code, adresse, pruefen(uri.rawQuery))
            }
            else -> null // fremdes Schema
        }
    }

    /** Ob der Link die Prüfung verlangt: nur ausdrückliche Werte des Parameters `pruefen` zählen. */
    private fun pruefen(roh: String?): Boolean =
        abfrage(roh, "pruefen")?.lowercase(Locale.ROOT) in setOf("1", "true", "")

    /** Erster dekodierter Wert des Parameters [name]; fehlt er oder ist er leer, **null**. */
    private fun abfrage(roh: String?, name: String): String? {
        if (roh == null || roh.isEmpty()) return null
        return roh.split(*charArrayOf()).firstNotNullOfOrNull { teil ->
            if (teil.substringBefore('=') != name) return@firstNotNullOfOrNull null
            runCatching { URLDecoder.decode(teil.substringAfter('=', ""), "UTF-8") }.getOrNull()
        }?.takeIf { it.isNotBlank() }
    }

    /** Nachfragen nur zwischen 7 und 20 Uhr. */
    fun darfNachfragen(jetzt: LocalDateTime): Boolean = jetzt.hour in 7..19

    /**
     * Wie oben, zusätzlich muss die Minute des Tages in [von] bis ausschließlich [bis] liegen.
     */
    fun darfNachfragen(jetzt: LocalDateTime, von: Int, bis: Int): Boolean {
        if (!darfNachfragen(jetzt)) return false
        val zeit = jetzt.hour * 60 + jetzt.minute
        return zeit in von..<bis
    }

    /**
     * Ende eines Termins: die zweite Zeitangabe in [zeit], wenn sie nach [beginn] liegt, sonst
     * eine Stunde nach Beginn.
     */
    fun ende(datum: LocalDate, beginn: LocalTime, zeit: String): LocalDateTime {
        val bis = zeit.split(*charArrayOf()).getOrNull(1)?.trim()?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        val anfang = datum.atTime(beginn)
        return if (bis != null && bis.isAfter(beginn)) datum.atTime(bis) else anfang.plusHours(1)
    }

    /**
     * Die Zeitangabe eines Termins in sprechbarer Form.
     */
    fun zeitAnsage(zeit: String): String = zeit
        .split(*charArrayOf())
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("") { teil ->
            val stunde = teil.substringBefore(':').toIntOrNull()
            val minute = teil.substringAfter(':', "").toIntOrNull()
            when {
                stunde == null -> teil // kein Zeit-Muster: bleibt stehen
                minute == null || minute == 0 -> "$stunde" + ""
                else -> "$stunde" + "" + minute
            }
        }

    /**
     * Ansagetext eines Termins aus Datum, Zeit, Art, Status und Zusätzen; leere Teile entfallen.
     */
    fun terminAnsage(
        isoDatum: String,
        wochentag: String,
        datum: String,
        zeit: String,
        art: String,
        status: String,
        zusatz: List<String> = emptyList(),
    ): String {
        val wann = runCatching { LocalDate.parse(isoDatum) }.getOrNull()
            ?.format(DateTimeFormatter.ofPattern("", DEUTSCH))
            // Ohne lesbares ISO-Datum: Wochentag und Datum wie übergeben
            ?: listOf(wochentag, datum).filter { it.isNotBlank() }.joinToString(", ")
        return (listOf(wann, zeitAnsage(zeit), art, status) + zusatz)
            .filter { it.isNotBlank() }
            .joinToString(", ")
    }
}
