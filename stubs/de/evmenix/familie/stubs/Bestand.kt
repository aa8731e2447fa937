/*
 * Stand-in for the familie/v1 server (central service and provider), NOT part of the app. This
 * file: the state in memory (seeded from stubs/familie-v1.json), the routing, and the central
 * calls (codes, invitations, the me accounts).
 */
package de.evmenix.familie.stubs

import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class Anfrage(
    val art: String,
    val pfad: List<String>,
    val abfrage: Map<String, String>,
    private val koepfe: Map<String, String>,
    val roh: ByteArray,
) {
    val json: JSONObject by lazy {
        // uploads carry raw bytes, not JSON
        if (roh.isEmpty() || mime.startsWith("image/") || mime == "application/pdf") JSONObject()
        else runCatching { JSONObject(String(roh, Charsets.UTF_8)) }.getOrElse { nein(400, "form") }
    }
    fun kopf(name: String): String? = koepfe[name.lowercase()]
    val mime: String get() = kopf("Content-Type")?.substringBefore(';')?.trim().orEmpty()
}

class Bestand(seed: JSONObject, val port: Int) {
    val traeger: JSONObject = seed.getJSONObject("traeger")
    var mindestversion = seed.optLong("mindestversion", 1)
    var wegAn = seed.optBoolean("weg_an", true)
    val sperrwoerter = (0 until (seed.optJSONArray("sperrwoerter")?.length() ?: 0)).map { seed.getJSONArray("sperrwoerter").getString(it) }
    val personen = LinkedHashMap<Int, JSONObject>()
    val alteCodes = HashMap<String, Int>()
    val faelle = LinkedHashMap<Int, JSONObject>()
    /** Bearer key → person id. */
    val schluessel = HashMap<String, Int>()
    val meKonten = mutableListOf<JSONObject>()
    val meAnfragen = mutableListOf<JSONObject>()
    val fachstelleSucht = seed.optJSONArray("fachstelle_sucht").objekte().toMutableList()
    /** Uploaded and seeded files of the parents' space, by entry id. */
    val dateien = HashMap<Int, Datei>()
    val angelegt = JSONArray()
    var app: Datei
    var appVersion = seed.optJSONObject("app")?.optInt("version", 2) ?: 2
    var fehlversuche = 0
    private var naechste = 1000
    fun neueId() = naechste++

    val adresse get() = "${traeger.optString("host", "traeger")}.localhost:$port"

    init {
        seed.optJSONArray("personen").objekte().forEach { personen[it.getInt("id")] = it }
        seed.optJSONObject("alte_codes")?.let { a -> a.keys().forEach { alteCodes[it] = a.getInt(it) } }
        seed.optJSONArray("faelle").objekte().forEach { f ->
            f.liste("termine").objekte().forEach { it.put("datum", heute().plusDays(it.optLong("tag")).toString()) }
            f.liste("umplanungen").objekte().forEach { it.put("datum", heute().plusDays(it.optLong("tag")).toString()) }
            f.optJSONObject("einladung")?.let { it.put("bis", seedZeit(it.text("bis"))) }
            val mitAm = f.liste("nachrichten").objekte() + f.liste("offene_anfragen").objekte() +
                f.liste("berichte").objekte().flatMap { it.liste("faden").objekte() }
            val r = raumVon(f)
            (mitAm + r.liste("eintraege").objekte() + r.liste("vorschlaege").objekte() + r.liste("ereignisse").objekte())
                .forEach { it.put("am", seedZeit(it.text("am"))) }
            r.liste("eintraege").objekte().forEach { e ->
                e.optJSONObject("datei")?.let { d ->
                    dateien[e.getInt("id")] = Datei(pdf(d.text("name"), listOf(d.text("pdf"))), d.text("mime"))
                    d.put("id", e.getInt("id")).remove("pdf")
                }
            }
            faelle[f.getInt("id")] = f
        }
        seed.optJSONArray("me").objekte().forEach { meKonten += it.put("nr", neueId()); fachstelleSuchen(it) }
        val bytes = ByteArray(320 * 1024 + 17) { (it * 31 + it / 7).toByte() }
        app = Datei(bytes, "application/vnd.android.package-archive")
    }

    fun raumVon(f: JSONObject): JSONObject = f.objekt("raum")

    fun name(p: Int): String = if (p == 0) "" else personen[p]?.let { "${it.text("vorname")} ${it.text("nachname")}".trim() }.orEmpty()
    fun vorname(p: Int): String = personen[p]?.text("vorname").orEmpty()

    fun bearbeiten(a: Anfrage): Any {
        val erster = a.pfad.firstOrNull().orEmpty()
        val zentral = erster in setOf("code", "einladung", "me") ||
            (erster == "eltern" && a.pfad.getOrNull(1) in setOf("weg", "anlegen"))
        return if (zentral) zentrale(a) else traegerAufruf(a)
    }

    // --- Zentrale ---------------------------------------------------------------------------

    private fun normal(code: String) = code.filterNot { it.isWhitespace() || it == '-' }.uppercase()

    private fun einladung(code: String): JSONObject {
        val f = faelle.values.firstOrNull { it.optJSONObject("einladung")?.text("code") == code } ?: nein(404, "code_fremd")
        val e = f.getJSONObject("einladung")
        if (e.text("stand") != "offen" || zeitpunkt(e.text("bis"))?.isBefore(jetzt()) != false) nein(410, "code_alt")
        return e
    }

    private fun namenPruefen(j: JSONObject) {
        if (j.text("vorname").isBlank() || j.text("nachname").isBlank()) nein(422, "name")
        if (!emailOk(j.text("email").trim())) nein(422, "email")
    }

    private fun zentrale(a: Anfrage): Any {
        val j = a.json
        when ("${a.art} ${a.pfad.joinToString("/")}") {
            "POST code" -> {
                val code = normal(j.text("code"))
                if (code.length == 6 && code.all { it.isDigit() }) return JSONObject().put("von", name(einladung(code).optInt("von")))
                val p = personen.values.firstOrNull { it.text("code") == code }
                if (p == null) {
                    if (alteCodes.containsKey(code)) nein(410, "code_alt")
                    if (++fehlversuche > 20) nein(429, "zu_viele")
                    nein(404, "code_fremd")
                }
                if (traeger.optBoolean("aus")) nein(403, "traeger_aus", "traeger" to traeger.text("name"))
                val fall = faelle.values.firstOrNull { p.getInt("id") in it.liste("eltern").zahlen() }
                return JSONObject().put("adresse", adresse).put("name", name(p.getInt("id")))
                    .put("traeger", traeger.text("name")).put("fachkraft", fall?.text("fachkraft").orEmpty())
                    .put("schutz", p.optBoolean("schutz"))
            }
            "POST code/nein" -> {
                val code = normal(j.text("code"))
                faelle.values.mapNotNull { it.optJSONObject("einladung") }
                    .firstOrNull { it.text("code") == code && it.text("stand") == "offen" }?.put("stand", "nicht_angenommen")
                return JSONObject()
            }
            "GET eltern/weg" -> return JSONObject().put("an", wegAn)
            "POST eltern/anlegen" -> {
                if (!wegAn) nein(403, "aus")
                namenPruefen(j)
                angelegt.put(JSONObject(j.toString()).put("am", iso(jetzt())))
                return JSONObject().put("ok", true)
            }
            "POST einladung/annehmen" -> {
                val e = einladung(normal(j.text("code")))
                namenPruefen(j)
                e.put("stand", "wartet").put("angenommen", JSONObject(j.toString()).put("am", iso(jetzt())))
                return JSONObject().put("ok", true)
            }
            "POST me/anlegen" -> {
                val geb = datum(j.text("geburtsdatum"))
                if (j.text("vorname").isBlank() || j.text("nachname").isBlank()) nein(422, "name")
                if (geb == null || geb.isAfter(heute().minusYears(16)) || geb.year < 1900) nein(422, "angaben")
                val k = JSONObject().put("nr", neueId()).put("vorname", j.text("vorname").trim())
                    .put("nachname", j.text("nachname").trim()).put("geburtsdatum", geb.toString())
                meZugang(k)
                meKonten += k
                fachstelleSuchen(k)
                return zugang(k)
            }
        }
        // all other me calls carry the account's code and secret
        val ich = meKonten.firstOrNull { it.text("code") == a.kopf("X-Me-Code") && it.text("geheimnis") == a.kopf("X-Me-Geheimnis") }
            ?: nein(401, "unbekannt")
        val nr = ich.getInt("nr")
        return when ("${a.art} ${a.pfad.joinToString("/")}") {
            "GET me" -> meStand(ich)
            "POST me/neu" -> { meZugang(ich); zugang(ich) }
            "POST me/angemeldet" -> {
                if (ich.optJSONObject("anmelden")?.optInt("id") == j.optInt("id")) ich.remove("anmelden")
                JSONObject()
            }
            "POST me/anfragen" -> {
                val code = j.text("code").filter { it.isDigit() }
                if (code.length != 12 || !luhn(code)) nein(422, "code_form")
                if (code == ich.text("code")) nein(422, "eigener")
                if (ich.text("gesperrt_bis").isNotBlank() && !LocalDate.parse(ich.text("gesperrt_bis")).isBefore(heute())) nein(403, "gesperrt")
                val an = meKonten.firstOrNull { it.text("code") == code } ?: nein(404, "code_fremd")
                val offen = meAnfragen.filter { it.optInt("von") == nr && it.text("stand") == "wartet" }
                if (offen.none { it.optInt("an") == an.getInt("nr") }) {
                    if (offen.size >= 3) nein(429, "zu_viele")
                    meAnfragen += JSONObject().put("id", neueId()).put("art", "person").put("von", nr)
                        .put("an", an.getInt("nr")).put("code", code).put("stand", "wartet")
                }
                JSONObject()
            }
            "POST me/antwort" -> {
                val r = meAnfragen.firstOrNull { it.optInt("id") == j.optInt("id") && it.optInt("an") == nr && it.text("stand") == "wartet" }
                    ?: nein(404, "nicht_da")
                meAntwort(ich, r, j.optBoolean("kennt", true), j.optBoolean("annehmen"))
                JSONObject()
            }
            "POST me/zurueckziehen" -> {
                meAnfragen.removeAll { it.optInt("id") == j.optInt("id") && it.optInt("von") == nr && it.text("stand") == "wartet" }
                JSONObject()
            }
            "POST me/gesehen" -> {
                meAnfragen.filter { it.optInt("id") == j.optInt("id") && it.optInt("von") == nr && it.text("stand") != "wartet" }
                    .forEach { it.put("gesehen", true) }
                JSONObject()
            }
            else -> nein(404, "nicht_da")
        }
    }

    /** Issues a fresh me code (11 digits and a Luhn digit), secret and qr key. */
    private fun meZugang(k: JSONObject) {
        var code: String
        do {
            val basis = zeichenFolge(11, "0123456789")
            code = basis + (0..9).first { luhn("$basis$it") }
        } while (meKonten.any { it.text("code") == code })
        k.put("code", code).put("geheimnis", zeichenFolge(32, "abcdef0123456789")).put("qr", zeichenFolge(32, "abcdef0123456789"))
    }

    private fun zugang(k: JSONObject) = JSONObject().put("code", k.text("code")).put("geheimnis", k.text("geheimnis")).put("qr", k.text("qr"))

    /** A specialist service looking for this person (same names and birth date) sends its request. */
    private fun fachstelleSuchen(k: JSONObject) {
        fachstelleSucht.filter { s -> listOf("vorname", "nachname", "geburtsdatum").all { s.text(it).equals(k.text(it), true) } }.forEach { s ->
            fachstelleSucht.remove(s)
            meAnfragen += JSONObject().put("id", neueId()).put("art", "fachstelle").put("von", 0).put("an", k.getInt("nr"))
                .wie(s, "name", "zusatz").put("person", s.optInt("person")).put("stand", "wartet")
        }
    }

    private fun meStand(k: JSONObject): JSONObject {
        val nr = k.getInt("nr")
        val code = k.text("code")
        val eingang = meAnfragen.filter { it.optInt("an") == nr && it.text("stand") == "wartet" }.map { r ->
            val von = meKonten.firstOrNull { it.getInt("nr") == r.optInt("von") }
            JSONObject().put("id", r.getInt("id")).put("art", r.text("art"))
                .put("name", von?.let { "${it.text("vorname")} ${it.text("nachname")}" } ?: r.text("name"))
                .put("zusatz", r.text("zusatz")).put("geburtsdatum", von?.text("geburtsdatum").orEmpty())
        }
        val ausgang = meAnfragen.filter { it.optInt("von") == nr && !it.optBoolean("gesehen") }.map {
            JSONObject().put("id", it.getInt("id")).put("code", it.text("code")).put("stand", it.text("stand"))
        }
        val j = JSONObject().put("code", code).put("anzeige", code.chunked(4).joinToString(" "))
            .wie(k, "vorname", "nachname", "geburtsdatum")
            .put("eingang", JSONArray(eingang)).put("ausgang", JSONArray(ausgang))
            .put("gesperrt_bis", k.text("gesperrt_bis").ifBlank { JSONObject.NULL })
            .put("moderator_auswahl", false)
        k.optJSONObject("anmelden")?.let { j.put("anmelden", it) }
        return j
    }

    private fun meAntwort(ich: JSONObject, r: JSONObject, kennt: Boolean, annehmen: Boolean) {
        val von = meKonten.firstOrNull { it.getInt("nr") == r.optInt("von") }
        when {
            r.text("art") == "fachstelle" -> {
                r.put("stand", if (annehmen) "angenommen" else "abgelehnt")
                val p = personen[r.optInt("person")]
                if (annehmen && p != null) ich.put("anmelden", anmeldung(p, false))
            }
            !kennt -> {
                // Not known: the request is refused and the asker may not ask for a week.
                r.put("stand", "unbekannt")
                von?.put("gesperrt_bis", heute().plusDays(7).toString())
            }
            !annehmen || von == null -> r.put("stand", "abgelehnt")
            else -> {
                r.put("stand", "angenommen")
                val (pa, pb) = gemeinsamerFall(von, ich)
                von.put("anmelden", anmeldung(pa, true))
                ich.put("anmelden", anmeldung(pb, true))
            }
        }
    }

    private fun anmeldung(p: JSONObject, ohne: Boolean) = JSONObject().put("id", neueId()).put("adresse", adresse)
        .put("code", p.text("code")).put("ohne_fachstelle", ohne)

    fun neuerGruppencode(): String {
        var c: String
        do c = zeichenFolge(8, "ABCDEFGHJKMNPQRSTUVWXYZ23456789") while (personen.values.any { it.text("code") == c })
        return c
    }

    /** Two me accounts that accepted each other share a new case without a specialist service. */
    private fun gemeinsamerFall(a: JSONObject, b: JSONObject): Pair<JSONObject, JSONObject> {
        val neu = listOf(a, b).map { k ->
            JSONObject().put("id", neueId()).put("vorname", k.text("vorname")).put("nachname", k.text("nachname"))
                .put("rolle", "Elternteil").put("code", neuerGruppencode()).put("ohne_fachstelle", true)
                .also { personen[it.getInt("id")] = it }
        }
        val id = neueId()
        faelle[id] = JSONObject().put("id", id).put("titel", "${a.text("vorname")} und ${b.text("vorname")}")
            .put("status_label", "Ohne Fachstelle").put("fachkraft", "")
            .put("eltern", JSONArray(neu.map { it.getInt("id") }))
            .put("raum", JSONObject().put("an", true).put("stufe", "ohne").put("tageslimit", 20))
        return neu[0] to neu[1]
    }

    fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))
}
