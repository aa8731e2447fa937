/*
 * Stand-in for the familie/v1 server (central service and provider), NOT part of the app. This
 * file: the provider's calls — login, start page, the case with its appointments, chat, contact,
 * availability, reports, reachable hours and the app update. The parents' space is in Raum.kt.
 */
package de.evmenix.familie.stubs

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

val BILD = linkedMapOf(
    "daumen" to "\uD83D\uDC4D", "herz" to "\u2764\uFE0F", "lachen" to "\uD83D\uDE02",
    "staunen" to "\uD83D\uDE2E", "traurig" to "\uD83D\uDE22", "danke" to "\uD83D\uDE4F",
)
private val STATUS = mapOf(
    "geplant" to "Geplant", "stattgefunden" to "Stattgefunden", "abgesagt" to "Abgesagt",
    "verschoben" to "Verschoben", "vorschlag" to "Ersatz angefragt",
)
private val ART = mapOf("anmerkung" to "Anmerkung", "aenderung" to "Änderungswunsch")
private val ANLIEGEN = mapOf("absage" to "Absage", "umplanung" to "Verlegung", "verfuegbarkeit" to "Verfügbarkeit")
private val DDMM = DateTimeFormatter.ofPattern("dd.MM.")
private val DATUM_UHR = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm 'Uhr'")

fun Bestand.traegerAufruf(a: Anfrage): Any {
    val pfad = a.pfad.joinToString("/")
    if (a.art == "GET" && pfad == "app/version")
        return JSONObject().put("version", appVersion).put("groesse", app.bytes.size.toLong()).put("sha256", sha256(app.bytes))
    if (a.art == "GET" && pfad == "app/datei") return app
    if (traeger.optBoolean("eingestellt")) nein(410, "eingestellt", "portal" to traeger.text("portal"))
    a.kopf("X-EvmeNix-Version")?.toLongOrNull()?.let { if (it < mindestversion) nein(426, "zu_alt") }
    val j = a.json
    if (a.art == "POST" && pfad == "anmelden") {
        val code = j.text("code").filterNot { it.isWhitespace() || it == '-' }.uppercase()
        val p = personen.values.firstOrNull { it.text("code") == code && code.isNotEmpty() }
            ?: if (alteCodes.containsKey(code)) nein(410, "code_alt") else nein(404, "code_fremd")
        if (traeger.optBoolean("aus")) nein(403, "traeger_aus", "traeger" to traeger.text("name"))
        val s = zeichenFolge(40, "abcdefghijkmnpqrstuvwxyz23456789")
        schluessel[s] = p.getInt("id")
        p.put("angemeldet", true).put("geraet", j.text("name"))
        return JSONObject().put("schluessel", s).put("vorname", p.text("vorname"))
            .put("traeger", traeger.text("name")).put("traeger_telefon", traeger.text("telefon"))
    }
    val key = a.kopf("Authorization")?.removePrefix("Bearer ")?.trim()
    val ich = key?.let { schluessel[it] } ?: nein(401, "abgemeldet")
    val p = personen.getValue(ich)
    if (p.optBoolean("gesperrt")) nein(403, "gesperrt")
    return when ("${a.art} $pfad") {
        "POST abmelden" -> { schluessel.remove(key); JSONObject() }
        "GET start" -> start(ich)
        "POST gesehen" -> { p.put("gesehen", neuesFuer(ich)); JSONObject() }
        "GET hinweise" -> JSONObject().put("stand", neuesFuer(ich).toString()).put("neu", ungelesen(ich))
        "GET kontakt" -> if (p.optBoolean("kontakt_am_fall")) throw Abweisung(404, JSONObject()) else kontakt(p)
        "POST kontakt" -> if (p.optBoolean("kontakt_am_fall")) throw Abweisung(404, JSONObject()) else kontaktSetzen(p, j)
        else -> {
            if (a.pfad.firstOrNull() != "fall") nein(404, "nicht_da")
            val f = a.pfad.getOrNull(1)?.toIntOrNull()?.let { faelle[it] }
                ?.takeIf { ich in it.liste("eltern").zahlen() } ?: nein(404, "nicht_da")
            fallAufruf(a, ich, f, a.pfad.drop(2))
        }
    }
}

private fun Bestand.ungelesen(ich: Int): Int = faelle.values.filter { ich in it.liste("eltern").zahlen() }.sumOf { ungelesen(it, ich) }

/** What others have brought [ich] so far (appointments, messages, reports and notes, the parents' space); own calls leave it. */
private fun Bestand.neuesFuer(ich: Int): Int = faelle.values.filter { ich in it.liste("eltern").zahlen() }.sumOf { f ->
    val r = raumVon(f)
    f.liste("termine").objekte().count { !it.has("ersatz_fuer") } +
        f.liste("nachrichten").objekte().count { it.optInt("person") == ich && it.optBoolean("von_fachkraft") } +
        f.liste("berichte").objekte().sumOf { b -> 1 + b.liste("faden").objekte().count { it.optInt("person") != ich } } +
        (sichtbar(r, ich) + r.liste("ereignisse").objekte() + r.liste("vorschlaege").objekte()).count { it.optInt("von") != ich }
}

private fun ungelesen(f: JSONObject, ich: Int): Int = f.objekt("gelesen").optInt(ich.toString()).let { bis ->
    f.liste("nachrichten").objekte().count { it.optInt("person") == ich && it.optBoolean("von_fachkraft") && it.getInt("id") > bis }
}

private fun Bestand.start(ich: Int): JSONObject {
    val p = personen.getValue(ich)
    val liste = faelle.values.filter { ich in it.liste("eltern").zahlen() }.map { f ->
        val kommend = kommende(f).filter { it.text("status") != "abgesagt" }
        val n = kommend.firstOrNull { it.text("status") != "vorschlag" }
        val r = raumVon(f)
        JSONObject().put("id", f.getInt("id")).wie(f, "titel", "status_label", "hilfeform", "bereich").put("rolle", p.text("rolle"))
            .put("naechster", n?.let {
                JSONObject().wie(it, "datum", "art", "ort").put("wochentag", wochentag(LocalDate.parse(it.text("datum")))).put("zeit", zeit(it))
            } ?: JSONObject.NULL)
            .put("anzahl_kommend", kommend.size).put("ungelesen", ungelesen(f, ich))
            .put("zustimmung_offen", (if (r.optBoolean("an") && ich !in r.liste("zugestimmt").zahlen()) 1 else 0) +
                r.liste("vorschlaege").objekte().count { it.text("status") == "offen" && ich !in it.liste("zugestimmt").zahlen() })
            .put("berichte", f.liste("berichte").length())
            .put("berichte_vorab", f.liste("berichte").objekte().any { it.optBoolean("vorab") })
            .put("eltern", raumKurz(f, ich))
            .also { if (f.has("kinder")) it.put("kinder", f.text("kinder")) }
            .put("einladung", f.optJSONObject("einladung")?.let { e ->
                val abgelaufen = e.text("stand") == "offen" && zeitpunkt(e.text("bis"))?.isBefore(jetzt()) != false
                JSONObject().wie(e, "code", "bis").put("stand", if (abgelaufen) "nicht_angenommen" else e.text("stand"))
            } ?: if (f.liste("eltern").length() < 2) JSONObject().put("stand", "keine") else JSONObject.NULL)
    }
    return JSONObject().put("vorname", p.text("vorname")).put("traeger", traeger.text("name"))
        .put("traeger_telefon", traeger.text("telefon")).put("ohne_fachstelle", p.optBoolean("ohne_fachstelle"))
        .put("faelle", JSONArray(liste))
}

private fun zeit(t: JSONObject) = listOf(t.text("start"), t.text("ende")).filter { it.isNotBlank() }.joinToString(" - ")

private fun sortiert(f: JSONObject) = f.liste("termine").objekte().sortedBy { it.text("datum") + it.text("start") }
private fun kommende(f: JSONObject) = sortiert(f).filter { !LocalDate.parse(it.text("datum")).isBefore(heute()) }
private fun offenerErsatz(f: JSONObject) = f.liste("termine").objekte().any { it.text("status") == "vorschlag" }

private fun termin(t: JSONObject, f: JSONObject): JSONObject {
    val d = LocalDate.parse(t.text("datum"))
    val status = t.text("status").ifBlank { "geplant" }
    val vergangen = d.isBefore(heute())
    val gilt = !vergangen && status != "abgesagt" && status != "vorschlag"
    val beginn = d.atTime(uhr(t.text("start")) ?: LocalTime.NOON).atZone(ZONE)
    return JSONObject().put("id", t.getInt("id")).put("datum", d.format(DDMM)).put("wochentag", wochentag(d))
        .put("zeit", zeit(t)).put("iso_datum", d.toString()).put("iso_start", t.text("start"))
        .wie(t, "art", "ort").put("status_label", STATUS[status] ?: status).put("status_color", status)
        .put("vergangen", vergangen).put("absagbar", gilt).put("kalender", gilt)
        .put("abweichungen", t.optJSONArray("abweichungen") ?: JSONArray())
        .put("kurzfristig", gilt && Duration.between(jetzt().toZonedDateTime(), beginn).toHours() < 24)
        .put("ersatz_offen", gilt && offenerErsatz(f))
        .put("vorschlag", status == "vorschlag")
}

private fun kontakt(p: JSONObject) = JSONObject().wie(p.objekt("kontakt"), "telefon", "email", "adresse")

private fun kontaktSetzen(p: JSONObject, j: JSONObject): JSONObject {
    if (j.text("email").isNotBlank() && !emailOk(j.text("email").trim())) feld("email", "Die E-Mail-Adresse ist nicht gültig.")
    p.put("kontakt", JSONObject().wie(j, "telefon", "email", "adresse"))
    return ergebnis(true, "gespeichert")
}

private fun Bestand.fallAufruf(a: Anfrage, ich: Int, f: JSONObject, rest: List<String>): Any {
    val j = a.json
    val muster = rest.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
    val zahl = rest.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
    val p = personen.getValue(ich)
    return when ("${a.art} $muster") {
        "GET " -> fall(f, ich)
        "POST einladung" -> {
            var code: String
            do code = zeichenFolge(6, "0123456789") while (faelle.values.any { it.optJSONObject("einladung")?.text("code") == code })
            f.put("einladung", JSONObject().put("stand", "offen").put("code", code).put("von", ich)
                .put("bis", iso(jetzt().plusDays(7))))
            ergebnis(true, "offen")
        }
        "POST pruefen" -> pruefen(f, terminVon(f, j.optInt("termin_id")), j.text("datum"), j.text("start"))
        "POST absage" -> absage(f, ich, j)
        "POST umplanung" -> {
            val u = f.liste("umplanungen").objekte().firstOrNull { it.text("token") == j.text("token") } ?: nein(404, "nicht_da")
            f.liste("umplanungen").entfernen { it === u }
            val t = terminVon(f, u.optInt("termin_id"))
            val ja = j.text("entscheidung") == "ja"
            if (ja) {
                t.liste("abweichungen").put("Verlegt vom ${LocalDate.parse(t.text("datum")).format(DDMM)} ${t.text("start")}")
                t.put("datum", u.text("datum")).put("start", u.text("start")).put("ende", u.text("ende")).put("status", "verschoben")
            } else f.liste("offene_anfragen").put(JSONObject().put("person", ich).put("typ", "umplanung")
                .put("betreff", "Verlegung passt nicht: ${t.text("art")}").put("am", iso(jetzt())))
            if (ja) ergebnis(true, "verlegt", "Der Termin ist verlegt: ${tagLang(LocalDate.parse(u.text("datum")))}, ${zeit(u)} Uhr.")
            else ergebnis(true, "abgelehnt", "Die Fachkraft weiß Bescheid, dass der neue Zeitpunkt nicht passt.")
        }
        "GET nachrichten" -> {
            val meine = f.liste("nachrichten").objekte().filter { it.optInt("person") == ich }
            meine.maxOfOrNull { it.getInt("id") }?.let { f.objekt("gelesen").put(ich.toString(), it) }
            JSONArray(meine.map { n ->
                JSONObject().put("id", n.getInt("id")).put("von_fachkraft", n.optBoolean("von_fachkraft"))
                    .put("autor", if (n.optBoolean("von_fachkraft")) f.text("fachkraft") else vorname(ich))
                    .put("text", n.text("text")).put("am", n.text("am")).put("termin_id", n.optInt("termin_id"))
                    .put("reaktionen", reaktionen(n, ich, f))
                    .put("antwort_auf", zitat(meine, n.optInt("antwort_auf")) { if (it.optBoolean("von_fachkraft")) f.text("fachkraft") else vorname(ich) })
            })
        }
        "POST nachricht" -> {
            val text = j.text("text").trim()
            if (text.isEmpty()) feld("text", "Bitte schreibe etwas.")
            if (text.length > 4000) feld("text", "Die Nachricht ist zu lang.")
            val termine = Regex("\\d+").findAll(j.text("termine")).map { it.value.toInt() }.filter { id -> f.liste("termine").objekte().any { it.getInt("id") == id } }
            val n = JSONObject().put("id", neueId()).put("person", ich).put("text", text).put("am", iso(jetzt()))
                .put("termin_id", termine.firstOrNull() ?: 0)
            if (f.liste("nachrichten").objekte().any { it.getInt("id") == j.optInt("antwort_auf") && it.optInt("person") == ich })
                n.put("antwort_auf", j.optInt("antwort_auf"))
            f.liste("nachrichten").put(n)
            ergebnis(true, "gesendet")
        }
        "POST nachrichten/reaktion" -> {
            val n = f.liste("nachrichten").objekte().firstOrNull { it.getInt("id") == j.optInt("nachricht_id") && it.optInt("person") == ich }
                ?: nein(404, "nicht_da")
            reagieren(n, j.text("zeichen"), ich)
        }
        "POST kontakt" -> kontaktSetzen(p, j)
        "GET verfuegbarkeit" -> verfuegbarkeit(f, ich)
        "POST verfuegbarkeit" -> verfuegbarkeitSetzen(f, ich, j)
        "GET bericht/#" -> {
            val b = bericht(f, zahl)
            val texte = b.objekt("texte")
            Datei(pdf(b.text("titel"), listOf("${b.text("typ")} · ${b.text("zeitraum")}", f.text("titel"), "") +
                b.liste("abschnitte").objekte().flatMap { listOf(it.text("titel"), texte.text(it.text("key")), "") }), "application/pdf")
        }
        "POST bericht/#/rueckmeldung" -> {
            val b = bericht(f, zahl)
            val text = j.text("text").trim()
            if (text.isEmpty()) feld("text", "Bitte schreibe etwas.")
            if (text.length > 4000) feld("text", "Die Rückmeldung ist zu lang.")
            val art = j.text("art").ifBlank { "anmerkung" }
            if (art !in setOf("anmerkung", "aenderung")) feld("art", "Unbekannte Art.")
            val abschnitt = j.text("abschnitt")
            if (abschnitt.isNotEmpty() && b.liste("abschnitte").objekte().none { it.text("key") == abschnitt }) feld("abschnitt", "Unbekannter Abschnitt.")
            b.liste("faden").put(JSONObject().put("person", ich).put("art", art).put("text", text).put("abschnitt", abschnitt).put("am", iso(jetzt())))
            ergebnis(true, "gesendet")
        }
        "POST erreichbar" -> {
            if (aendernAb(p).isNotEmpty()) nichtGetan("noch_nicht", "Die Zeit lässt sich noch nicht wieder ändern.", 409)
            val von = minuten(j.text("von")) ?: feld("von", "Bitte eine Uhrzeit angeben.")
            val bis = minuten(j.text("bis")) ?: feld("bis", "Bitte eine Uhrzeit angeben.")
            if (bis < von + 60) feld("bis", "Das Ende muss mindestens eine Stunde nach dem Beginn liegen.")
            p.put("erreichbar", JSONObject().put("von", hm(von)).put("bis", hm(bis)).put("eigen", true)
                .put("aendern_ab", iso(jetzt().plusDays(7))))
            ergebnis(true, "gespeichert")
        }
        else -> if (rest.firstOrNull() == "eltern") raumAufruf(a, ich, f, rest.drop(1)) else nein(404, "nicht_da")
    }
}

/** The reachable hours of [q] in minutes of the day (24:00 = 1440); without own ones 08:00 to 20:00. */
fun fenster(q: JSONObject?): Pair<Int, Int> = q?.optJSONObject("erreichbar").let {
    (minuten(it?.text("von")) ?: 8 * 60) to (minuten(it?.text("bis")) ?: 20 * 60)
}

/** Until when own reachable hours just set stay as they are; "" once they may change again. */
private fun aendernAb(p: JSONObject) = p.optJSONObject("erreichbar")?.text("aendern_ab")?.takeIf { zeitpunkt(it)?.isAfter(jetzt()) == true }.orEmpty()

private fun terminVon(f: JSONObject, id: Int) = f.liste("termine").objekte().firstOrNull { it.getInt("id") == id } ?: nein(404, "nicht_da")
private fun bericht(f: JSONObject, id: Int) = f.liste("berichte").objekte().firstOrNull { it.getInt("id") == id } ?: nein(404, "nicht_da")

fun Bestand.zitat(liste: List<JSONObject>, id: Int, wer: (JSONObject) -> String): Any =
    liste.firstOrNull { it.getInt("id") == id && id > 0 }?.let { JSONObject().put("id", id).put("wer", wer(it)).put("text", it.text("text")) }
        ?: JSONObject.NULL

/** Reactions stored as {zeichen: [person ids, 0 = specialist]}, shown per viewer. */
fun Bestand.reaktionen(n: JSONObject, ich: Int, f: JSONObject): JSONArray {
    val r = n.objekt("reaktionen")
    return JSONArray(BILD.keys.filter { r.liste(it).length() > 0 }.map { z ->
        val wer = r.liste(z).zahlen()
        JSONObject().put("zeichen", z).put("bild", BILD[z]).put("anzahl", wer.size).put("ich", ich in wer)
            .put("wer", JSONArray(wer.map { if (it == 0) f.text("fachkraft") else vorname(it) }))
    })
}

fun reagieren(n: JSONObject, zeichen: String, ich: Int): JSONObject {
    if (zeichen !in BILD) feld("zeichen", "Unbekanntes Zeichen.")
    val wer = n.objekt("reaktionen").liste(zeichen)
    val i = wer.zahlen().indexOf(ich)
    if (i >= 0) wer.remove(i) else wer.put(ich)
    return ergebnis(true, if (i >= 0) "entfernt" else "gesetzt")
}

private fun Bestand.fall(f: JSONObject, ich: Int): JSONObject {
    val alle = sortiert(f)
    val kommend = kommende(f)
    val frueher = alle.filter { LocalDate.parse(it.text("datum")).isBefore(heute()) }.reversed()
    val n = kommend.firstOrNull { it.text("status") != "abgesagt" && it.text("status") != "vorschlag" }
    val p = personen.getValue(ich)
    val (von, bis) = fenster(p)
    val andere = f.liste("eltern").zahlen().filter { it != ich }.mapNotNull { personen[it] }
    val gemeinsamVon = (andere.map { fenster(it).first } + von).max()
    val gemeinsamBis = (andere.map { fenster(it).second } + bis).min()
    val chips = JSONArray(kommend.filter { it.text("status") != "abgesagt" && it.text("status") != "vorschlag" }.take(3).map { t ->
        val d = LocalDate.parse(t.text("datum"))
        JSONObject().put("id", t.getInt("id")).put("art", t.text("art")).put("wort", t.text("art").substringAfterLast(' '))
            .put("lang", t.text("art")).put("gespraech", t.text("art").contains("gespräch", true))
            .put("kurz", wochentag(d).take(2) + " " + d.format(DDMM)).put("tag_lang", tagLang(d)).put("zeit", zeit(t))
            .put("zeile", "Termin: ${tagLang(d)}, ${zeit(t)} Uhr · ${t.text("art")}")
    })
    val nacht = f.optJSONObject("nachtruhe") ?: JSONObject().put("an", true).put("von", "20:00").put("bis", "07:00")
    return JSONObject()
        .put("kopf", JSONObject().put("id", f.getInt("id")).wie(f, "titel", "status_label", "umgangsform").put("rolle", p.text("rolle")))
        .put("naechster", n?.let { termin(it, f) } ?: JSONObject.NULL)
        .put("kommende", JSONArray(kommend.map { termin(it, f) }))
        .put("fruehere", JSONArray(frueher.take(5).map { termin(it, f) }))
        .put("weitere_fruehere", (frueher.size - 5).coerceAtLeast(0))
        .put("umplanungen", JSONArray(f.liste("umplanungen").objekte().mapNotNull { u ->
            val t = f.liste("termine").objekte().firstOrNull { it.getInt("id") == u.optInt("termin_id") } ?: return@mapNotNull null
            val label = { d: String, z: String -> "${tagLang(LocalDate.parse(d))}, $z Uhr" }
            JSONObject().put("alt", label(t.text("datum"), zeit(t))).put("neu", label(u.text("datum"), zeit(u)))
                .put("token", u.text("token")).put("termin_id", t.getInt("id"))
        }))
        .put("nachrichten_ungelesen", ungelesen(f, ich))
        .put("berichte", JSONArray(f.liste("berichte").objekte().map { b ->
            JSONObject().put("id", b.getInt("id")).wie(b, "titel", "typ", "zeitraum").put("vorab", b.optBoolean("vorab"))
                .put("abschnitte", b.liste("abschnitte"))
                .put("faden", JSONArray(b.liste("faden").objekte().map { e ->
                    JSONObject().put("ich", e.optInt("person") == ich)
                        .put("wer", if (e.optInt("person") == 0) f.text("fachkraft") else vorname(e.optInt("person")))
                        .put("art", ART[e.text("art")] ?: e.text("art")).put("text", e.text("text"))
                        .put("abschnitt", b.liste("abschnitte").objekte().firstOrNull { it.text("key") == e.text("abschnitt") }?.text("titel").orEmpty())
                        .put("am", zeitpunkt(e.text("am"))?.atZoneSameInstant(ZONE)?.format(DATUM_UHR).orEmpty())
                        .put("erledigt", e.optBoolean("erledigt"))
                }))
        }))
        .put("kontakt", kontakt(p))
        .put("traeger_telefon", traeger.text("telefon"))
        .put("offene_anfragen", JSONArray(f.liste("offene_anfragen").objekte().filter { it.optInt("person") == ich }.map {
            JSONObject().put("typ", ANLIEGEN[it.text("typ")] ?: it.text("typ")).wie(it, "betreff", "am")
        }))
        .put("nachtruhe", nacht)
        .put("erreichbar", JSONObject()
            .put("gemeinsam", if (gemeinsamVon < gemeinsamBis) JSONObject().put("von", hm(gemeinsamVon)).put("bis", hm(gemeinsamBis)) else JSONObject.NULL)
            .put("ich", JSONObject().put("von", hm(von)).put("bis", hm(bis)).put("eigen", p.objekt("erreichbar").optBoolean("eigen"))
                .put("aendern_ab", aendernAb(p))))
        .put("chat_termine", JSONObject().put("fachkraft", chips).put("eltern", chips))
}

/** Checks a replacement slot: in the future, no other appointment, inside everyone's availability. */
private fun Bestand.pruefen(f: JSONObject, t: JSONObject, datumText: String, startText: String): JSONObject {
    val d = datum(datumText) ?: feld("datum", "Bitte ein Datum angeben.")
    val s = uhr(startText) ?: feld("start", "Bitte eine Uhrzeit angeben.")
    val dauer = Duration.between(uhr(t.text("start")) ?: LocalTime.NOON, uhr(t.text("ende")) ?: LocalTime.of(13, 0)).let { if (it.isNegative) Duration.ofHours(1) else it }
    val beginn = s.toSecondOfDay() / 60
    fun punkte(tag: LocalDate): List<JSONObject> {
        val e = s.plus(dauer)
        val liste = mutableListOf(JSONObject().put("label", "Liegt in der Zukunft").put("ok", tag.isAfter(heute())).put("hinweis", if (tag.isAfter(heute())) "" else "Frühestens morgen."))
        val stoert = f.liste("termine").objekte().any {
            it !== t && it.text("status") != "abgesagt" && it.text("datum") == tag.toString() &&
                (uhr(it.text("start")) ?: LocalTime.MIN).isBefore(e) && s.isBefore(uhr(it.text("ende")) ?: LocalTime.MAX)
        }
        liste += JSONObject().put("label", "Kein anderer Termin").put("ok", !stoert).put("hinweis", if (stoert) "Zu der Zeit ist schon ein Termin." else "")
        (f.liste("eltern").zahlen() + f.liste("kinder_ids").zahlen()).mapNotNull { personen[it] }.forEach { q ->
            val slots = slotsAm(q, tag) ?: return@forEach
            val passt = slots.optJSONArray(wochentag(tag)).let { a ->
                (0 until (a?.length() ?: 0)).any { i ->
                    val v = minuten(a!!.getJSONArray(i).optString(0)); val b = minuten(a.getJSONArray(i).optString(1))
                    v != null && b != null && beginn >= v && beginn + dauer.toMinutes() <= b
                }
            }
            liste += JSONObject().put("label", "Passt für ${q.text("vorname")}").put("ok", passt)
                .put("hinweis", if (passt) "" else "${q.text("vorname")} ist ${wochentag(tag)}s zu der Zeit nicht verfügbar.")
        }
        return liste
    }
    val p = punkte(d)
    val ok = p.all { it.getBoolean("ok") }
    val alternativen = (1L..28L).map { d.plusDays(it) }.filter { tag -> punkte(tag).all { it.getBoolean("ok") } }.take(3)
    return JSONObject().put("ok", ok).put("grund", p.firstOrNull { !it.getBoolean("ok") }?.text("hinweis").orEmpty())
        .put("label", "${tagLang(d)}, $s Uhr").put("ende", s.plus(dauer).toString())
        .put("punkte", JSONArray(p))
        .put("alternativen", JSONArray(alternativen.map { JSONObject().put("datum", it.toString()).put("start", s.toString()).put("label", "${tagLang(it)}, $s Uhr") }))
}

/** The weekly times of [q] on [tag]: a reported plan within its dates, else the usual ones. */
private fun slotsAm(q: JSONObject, tag: LocalDate): JSONObject? {
    val g = q.optJSONObject("gemeldet")?.takeIf { it.has("slots") }
    val gilt = g != null && datum(g.text("von"))?.isAfter(tag) == false && datum(g.text("bis"))?.isBefore(tag) != true
    return if (gilt) g!!.getJSONObject("slots") else q.optJSONObject("slots")
}

private fun Bestand.absage(f: JSONObject, ich: Int, j: JSONObject): JSONObject {
    val t = terminVon(f, j.optInt("termin_id"))
    val grund = j.text("grund").trim()
    if (grund.count { !it.isWhitespace() } < 3) feld("grund", "Bitte nenne einen Grund.")
    if (grund.length > 2000) feld("grund", "Der Grund ist zu lang.")
    if (!termin(t, f).getBoolean("absagbar")) nichtGetan("nicht_absagbar", "Dieser Termin kann nicht mehr abgesagt werden.")
    val wunsch = j.text("wunsch_datum").isNotBlank() && j.text("wunsch_start").isNotBlank()
    if (wunsch) {
        if (offenerErsatz(f)) nichtGetan("ersatz_offen", "Es ist schon ein Ersatztermin angefragt.", 409)
        val p = pruefen(f, t, j.text("wunsch_datum"), j.text("wunsch_start"))
        if (!p.getBoolean("ok")) nichtGetan("ersatz_nicht_frei", p.text("grund"))
        f.liste("termine").put(JSONObject(t.toString()).put("id", neueId()).put("datum", datum(j.text("wunsch_datum")).toString())
            .put("start", uhr(j.text("wunsch_start")).toString()).put("ende", p.text("ende")).put("status", "vorschlag")
            .put("abweichungen", JSONArray()).put("ersatz_fuer", t.getInt("id")))
    }
    t.put("status", "abgesagt").put("absage", JSONObject().put("person", ich).put("grund", grund).put("am", iso(jetzt())))
    f.liste("offene_anfragen").put(JSONObject().put("person", ich).put("typ", "absage")
        .put("betreff", "Absage ${LocalDate.parse(t.text("datum")).format(DDMM)} ${t.text("art")}").put("am", iso(jetzt())))
    return ergebnis(true, "abgesagt", if (wunsch) "Die Absage und dein Vorschlag sind angekommen." else "Die Absage ist angekommen.")
}

private fun Bestand.verfuegbarkeit(f: JSONObject, ich: Int): JSONObject {
    val leute = listOf(ich) + f.liste("kinder_ids").zahlen()
    return JSONObject().put("gruende", JSONObject().put("urlaub", "Urlaub").put("krank", "Krank").put("sonstiges", "Sonstiges"))
        .put("ab_vorgabe", heute().plusDays(1).toString())
        .put("personen", JSONArray(leute.mapNotNull { id -> personen[id]?.let { id to it } }.map { (id, q) ->
            // a reported plan shows until its end
            val g = q.optJSONObject("gemeldet")?.takeIf { datum(it.text("bis"))?.isBefore(heute()) != true }
            JSONObject().put("person_id", id).put("name", name(id)).put("ist_selbst", id == ich).put("rolle", q.text("rolle"))
                .put("slots", g?.optJSONObject("slots") ?: q.optJSONObject("slots") ?: JSONObject()).put("gemeldet", g ?: JSONObject.NULL)
        }))
}

private fun Bestand.verfuegbarkeitSetzen(f: JSONObject, ich: Int, j: JSONObject): JSONObject {
    val ab = datum(j.text("ab")) ?: feld("ab", "Bitte ein Datum angeben, ab dem das gilt.")
    if (ab.isBefore(heute())) feld("ab", "Das Datum liegt in der Vergangenheit.")
    val bis = if (j.text("bis").isBlank()) null else datum(j.text("bis")) ?: feld("bis", "Das Enddatum ist nicht lesbar.")
    if (bis != null && bis.isBefore(ab)) feld("bis", "Das Ende liegt vor dem Beginn.")
    val grund = j.text("grund")
    if (grund == "sonstiges" && j.text("grund_text").count { !it.isWhitespace() } < 3) feld("grund_text", "Bitte beschreibe den Grund.")
    val erlaubt = listOf(ich) + f.liste("kinder_ids").zahlen()
    val neu = j.optJSONObject("personen") ?: feld("personen", "Keine Zeiten angegeben.")
    neu.keys().forEach { k ->
        val id = k.toIntOrNull()?.takeIf { it in erlaubt } ?: feld("personen", "Diese Person gehört nicht zum Fall.")
        val tage = neu.getJSONObject(k)
        val slots = JSONObject()
        WOCHENTAGE.forEach { tag ->
            val paare = tage.optJSONArray(tag) ?: JSONArray()
            for (i in 0 until paare.length()) {
                val v = minuten(paare.getJSONArray(i).optString(0)); val b = minuten(paare.getJSONArray(i).optString(1))
                if (v == null || b == null || v >= b) feld("personen", "Ungültige Zeit am $tag.")
            }
            slots.put(tag, paare)
        }
        // a plan without an end becomes the usual times when the next one is reported
        val q = personen.getValue(id)
        q.optJSONObject("gemeldet")?.takeIf { it.text("bis").isBlank() && it.has("slots") }?.let { q.put("slots", it.getJSONObject("slots")) }
        q.put("gemeldet", JSONObject().put("von", ab.toString()).put("bis", bis?.toString() ?: "").put("grund", grund)
            .put("grund_text", j.text("grund_text")).put("slots", slots))
    }
    return ergebnis(true, "gespeichert", "Danke, deine Zeiten sind gespeichert.")
}
