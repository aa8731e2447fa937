/*
 * Stand-in for the familie/v1 server (central service and provider), NOT part of the app. This
 * file: the parents' space of a case (fall/{id}/eltern and everything under it).
 */
package de.evmenix.familie.stubs

import java.time.LocalTime
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

private val REIHE = listOf("ohne", "mitlesen", "freigabe", "nur_ueber_mich")
private val WORT = mapOf(
    "ohne" to "Niemand liest mit", "mitlesen" to "Die Fachkraft liest mit",
    "freigabe" to "Die Fachkraft gibt frei", "nur_ueber_mich" to "Nur über die Fachkraft",
)

private fun aktiv(o: JSONObject?, n: String = "bis") = o != null && zeitpunkt(o.text(n))?.isAfter(jetzt()) == true

private fun andere(f: JSONObject, ich: Int) = f.liste("eltern").zahlen().filter { it != ich }

fun Bestand.raumStatus(f: JSONObject, ich: Int): String {
    val r = raumVon(f)
    val zu = r.liste("zugestimmt").zahlen()
    val pausen = r.objekt("pausen")
    return when {
        !r.optBoolean("an") -> "aus"
        aktiv(r.optJSONObject("stopp")) -> "nur_lesen"
        pausen.keys().asSequence().any { zeitpunkt(pausen.text(it))?.isAfter(jetzt()) == true } -> "ruht"
        ich !in zu -> "zustimmung"
        andere(f, ich).any { it !in zu } -> "wartet_anderer"
        r.text("stufe") == "nur_ueber_mich" -> "nur_fachkraft"
        else -> "aktiv"
    }
}

fun sichtbar(r: JSONObject, ich: Int) = r.liste("eintraege").objekte().filter {
    it.optInt("von") == ich || it.optInt("von") == 0 || it.optBoolean("weitergegeben", true)
}

private fun neu(r: JSONObject, ich: Int) =
    sichtbar(r, ich).count { it.optInt("von") != ich && it.getInt("id") > r.objekt("gelesen").optInt(ich.toString()) }

private fun Bestand.wer(f: JSONObject, p: Int) = if (p == 0) f.text("fachkraft") else vorname(p)

fun Bestand.raumKurz(f: JSONObject, ich: Int): JSONObject {
    val r = raumVon(f)
    val zu = r.liste("zugestimmt").zahlen()
    val fehlt = andere(f, ich).filter { it !in zu }
    return JSONObject().put("status", raumStatus(f, ich)).put("stufe", r.text("stufe")).put("neu", neu(r, ich))
        .put("link", andere(f, ich).any { personen[it]?.optBoolean("angemeldet") != true })
        .put("anfrage", !r.optBoolean("an"))
        .put("moderator", r.optJSONObject("moderation")?.text("name").orEmpty())
        .put("wartet_auf", if (r.optBoolean("an") && ich in zu) fehlt.joinToString(", ") { vorname(it) } else "")
}

private fun Bestand.raum(f: JSONObject, ich: Int): JSONObject {
    val r = raumVon(f)
    val status = raumStatus(f, ich)
    val eintraege = sichtbar(r, ich)
    val heuteMeine = r.liste("eintraege").objekte().count { it.optInt("von") == ich && tagVon(it.text("am")) == heute() }
    val pausen = r.objekt("pausen")
    val anderePause = andere(f, ich).firstOrNull { zeitpunkt(pausen.text(it.toString()))?.isAfter(jetzt()) == true }
    val pauseNein = pauseNein(r, ich)
    val v = r.liste("vorschlaege").objekte()
    val mod = r.optJSONObject("moderation") ?: JSONObject()
    val j = JSONObject().put("status", status).put("stufe", r.text("stufe"))
        .put("ich_zugestimmt", ich in r.liste("zugestimmt").zahlen())
        .put("anderer", andere(f, ich).joinToString(", ") { vorname(it) })
        .put("heute_frei", if (status == "aktiv") (r.optInt("tageslimit", 5) - heuteMeine).coerceAtLeast(0) else JSONObject.NULL)
        .put("gelesen_satz", r.text("stufe") == "mitlesen")
        .put("eintraege", JSONArray(eintraege.map { e ->
            val von = e.optInt("von")
            JSONObject().put("id", e.getInt("id")).put("von_mir", von == ich).wie(e, "text", "am", "grund", "kommentar")
                .put("datei", e.optJSONObject("datei") ?: JSONObject.NULL).put("stand", if (von == ich) e.text("stand") else "")
                .put("kommt_an", if (von == ich) e.text("kommt_an") else "")
                .put("von_fachkraft", von == 0).put("weitergegeben", e.optBoolean("weitergegeben", true))
                .put("reaktionen", reaktionen(e, ich, f))
                .put("antwort_auf", zitat(eintraege, e.optInt("antwort_auf")) { wer(f, it.optInt("von")) })
                .put("von_name", wer(f, von))
        }))
        .put("neu", neu(r, ich))
        .put("knoepfe", JSONArray(if (f.text("fachkraft").isBlank()) listOf("ohne") else listOf("ohne", "mitlesen", "freigabe")))
        .put("knoepfe_gesperrt", status !in setOf("aktiv", "nur_fachkraft") || v.any { it.text("status") == "offen" })
        .put("ereignisse", JSONArray((v.map { vorschlag(f, it, ich).put("art", "vorschlag").put("am", it.text("am")) } +
            r.liste("ereignisse").objekte().map { e ->
                JSONObject().put("id", e.getInt("id")).wie(e, "art", "am", "stufe", "satz").put("wort", WORT[e.text("stufe")].orEmpty()).put("von", if (e.optInt("von") == ich) "du" else "anderer")
                    .put("von_name", wer(f, e.optInt("von"))).put("status", "").put("ich_zugestimmt", false)
                    .put("wartet_auf", JSONArray())
            }).sortedBy { zeitpunkt(it.text("am")) }))
        .put("halt", JSONObject()
            .put("stopp", r.optJSONObject("stopp")?.takeIf { aktiv(it) }
                ?: anderePause?.let { JSONObject().put("art", "pause").put("von", vorname(it)).put("bis", pausen.text(it.toString())) } ?: JSONObject.NULL)
            .put("pause_eigen", pausen.text(ich.toString()).takeIf { zeitpunkt(it)?.isAfter(jetzt()) == true }?.let { JSONObject().put("bis", it) } ?: JSONObject.NULL)
            .put("pause_moeglich", pauseNein.isEmpty()).put("pause_nein", pauseNein)
            .put("pause_bis", iso(jetzt().plusHours(24))))
        .put("regeln_neu", false).put("ohne_fachstelle", f.text("fachkraft").isBlank())
        .put("melden", status in setOf("aktiv", "nur_lesen", "ruht"))
        .put("moderation", JSONObject().wie(mod, "modus", "grund", "name", "email", "frist_bis", "seit").put("angaben", JSONObject())
            .put("offen", mod.optJSONObject("offen")?.let { JSONObject().wie(it, "art", "name", "email").put("von_mir", it.optInt("von") == ich) }
                ?: JSONObject.NULL)
            .put("kann_angeben", mod.optJSONObject("offen") == null).put("kann_direkt", andere(f, ich).isEmpty())
            .put("kann_abwaehlen", mod.text("modus").isNotEmpty())
            .put("einladung", mod.optJSONObject("einladung")?.takeIf { aktiv(it) } ?: JSONObject.NULL)
            .put("einladung_nicht", false))
    v.firstOrNull { it.text("status") == "offen" }?.let { j.put("vorschlag", vorschlag(f, it, ich)) }
    return j
}

private fun Bestand.vorschlag(f: JSONObject, v: JSONObject, ich: Int): JSONObject {
    val zu = v.liste("zugestimmt").zahlen()
    return JSONObject().put("id", v.getInt("id")).put("stufe", v.text("stufe")).put("wort", WORT[v.text("stufe")].orEmpty())
        .put("von", if (v.optInt("von") == ich) "du" else "anderer").put("von_name", wer(f, v.optInt("von")))
        .put("status", v.text("status")).put("ich_zugestimmt", ich in zu)
        .put("wartet_auf", JSONArray(f.liste("eltern").zahlen().filter { it !in zu }.map { vorname(it) }))
        .put("satz", "")
}

private fun pauseNein(r: JSONObject, ich: Int): String {
    val seit = zeitpunkt(r.objekt("pause_seit").text(ich.toString()))
    return if (seit != null && seit.isAfter(jetzt().minusDays(7))) "Eine Pause geht nur einmal in sieben Tagen." else ""
}

private fun Bestand.ereignis(r: JSONObject, art: String, von: Int, stufe: String, satz: String) =
    r.liste("ereignisse").put(JSONObject().put("id", neueId()).put("art", art).put("von", von).put("stufe", stufe)
        .put("am", iso(jetzt())).put("satz", satz))

/** When an entry reaches [an]: now within their reachable hours, else when these next begin. */
private fun Bestand.ankunft(an: Int): OffsetDateTime {
    val (von, bis) = fenster(personen[an])
    val hier = jetzt().atZoneSameInstant(ZONE)
    val beginn = LocalTime.MIN.plusMinutes(von.toLong())
    val minute = hier.toLocalTime().toSecondOfDay() / 60
    return when {
        minute < von -> hier.with(beginn)
        minute < bis -> hier
        else -> hier.plusDays(1).with(beginn)
    }.toOffsetDateTime()
}

/** A new own entry; what the level asks decides whether it goes straight on or waits. */
private fun Bestand.eintrag(f: JSONObject, ich: Int, text: String, trotzdem: Boolean): JSONObject {
    val r = raumVon(f)
    if (raumStatus(f, ich) != "aktiv") nichtGetan("nicht_aktiv", "Gerade können keine Nachrichten geschickt werden.", 409)
    val heuteMeine = r.liste("eintraege").objekte().count { it.optInt("von") == ich && tagVon(it.text("am")) == heute() }
    if (heuteMeine >= r.optInt("tageslimit", 5)) nichtGetan("heute_voll", "Für heute sind alle Nachrichten verbraucht.", 429)
    val sperr = sperrwoerter.any { text.contains(it, ignoreCase = true) }
    if (sperr && !trotzdem) nichtGetan("sperrwort", "Die Nachricht enthält ein Wort, das verletzen kann.")
    val wartet = sperr || r.text("stufe") == "freigabe"
    val e = JSONObject().put("id", neueId()).put("von", ich).put("text", text).put("am", iso(jetzt()))
        .put("stand", if (wartet) "wartet" else "").put("weitergegeben", !wartet)
        .put("kommt_an", if (wartet) "" else andere(f, ich).maxOfOrNull { ankunft(it) }?.let(::iso).orEmpty())
    r.liste("eintraege").put(e)
    return e
}

fun Bestand.raumAufruf(a: Anfrage, ich: Int, f: JSONObject, rest: List<String>): Any {
    val j = a.json
    val r = raumVon(f)
    val muster = rest.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
    val zahl = rest.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
    val sichtbarer = { id: Int -> sichtbar(r, ich).firstOrNull { it.getInt("id") == id } ?: nein(404, "nicht_da") }
    val mod = r.objekt("moderation")
    return when ("${a.art} $muster") {
        "GET " -> raum(f, ich).also { sichtbar(r, ich).maxOfOrNull { it.getInt("id") }?.let { r.objekt("gelesen").put(ich.toString(), it) } }
        "POST zustimmen" -> {
            if (!r.optBoolean("an")) nichtGetan("aus", "Der Elternraum ist nicht eingerichtet.", 409)
            val zu = r.liste("zugestimmt")
            zu.zahlen().indexOf(ich).let { if (it >= 0) zu.remove(it) }
            if (j.optBoolean("ja")) zu.put(ich)
            ereignis(r, "zustimmung", ich, r.text("stufe"), if (j.optBoolean("ja")) "${vorname(ich)} hat zugestimmt." else "${vorname(ich)} hat die Zustimmung zurückgenommen.")
            ergebnis(true, if (j.optBoolean("ja")) "zugestimmt" else "zurueckgenommen")
        }
        "POST stufe" -> {
            val neu = j.text("stufe")
            if (neu !in REIHE) feld("stufe", "Unbekannte Stufe.")
            val alt = r.text("stufe")
            when {
                neu == alt -> ergebnis(true, "gleich")
                REIHE.indexOf(neu) < REIHE.indexOf(alt).coerceAtLeast(0) && andere(f, ich).isNotEmpty() -> {
                    if (r.liste("vorschlaege").objekte().any { it.text("status") == "offen" }) nichtGetan("vorschlag_offen", "Es gibt schon einen offenen Vorschlag.", 409)
                    r.liste("vorschlaege").put(JSONObject().put("id", neueId()).put("stufe", neu).put("von", ich)
                        .put("zugestimmt", JSONArray().put(ich)).put("status", "offen").put("am", iso(jetzt())))
                    ergebnis(true, "vorschlag", "Der Vorschlag wartet auf die Zustimmung.")
                }
                else -> { r.put("stufe", neu); ereignis(r, "stufe", ich, neu, WORT[neu].orEmpty()); ergebnis(true, "gesetzt") }
            }
        }
        "POST reaktion" -> reagieren(sichtbarer(j.optInt("eintrag_id")), j.text("zeichen"), ich)
        "POST melden" -> {
            val e = sichtbarer(j.optInt("eintrag"))
            if (e.optInt("von") == ich) nichtGetan("eigener", "Eigene Nachrichten kann man nicht melden.")
            e.liste("gemeldet").put(ich)
            ergebnis(true, "gemeldet", "Danke, die Fachstelle schaut sich das an.")
        }
        "POST moderation" -> when (j.text("aktion")) {
            "einladen" -> {
                val e = JSONObject().put("link", "https://${traeger.optString("host")}.traeger.example/moderation/${zeichenFolge(16, "abcdefghjkmnpqrstuvwxyz23456789")}")
                    .put("bis", iso(jetzt().plusDays(7)))
                mod.put("einladung", e)
                ergebnis(true, "eingeladen").put("link", e.text("link"))
            }
            "vorschlagen", "direkt" -> {
                if (j.text("name").isBlank()) feld("name", "Bitte einen Namen angeben.")
                if (!emailOk(j.text("email").trim())) feld("email", "Die E-Mail-Adresse ist nicht gültig.")
                if (mod.has("offen")) nichtGetan("offen", "Es gibt schon einen offenen Vorschlag.", 409)
                val o = JSONObject().put("art", "vorschlag").put("von", ich).put("name", j.text("name").trim()).put("email", j.text("email").trim())
                if (andere(f, ich).isEmpty()) mod.put("modus", "moderator").wie(o, "name", "email").put("seit", iso(jetzt()))
                else mod.put("offen", o)
                ergebnis(true, "vorgeschlagen")
            }
            "antworten" -> {
                // the other answers; the one who proposed may only withdraw (ja = false)
                val o = mod.optJSONObject("offen") ?: nein(404, "nicht_da")
                if (o.optInt("von") == ich && j.optBoolean("ja")) return ergebnis(true, "offen")
                mod.remove("offen")
                if (j.optBoolean("ja")) mod.put("modus", "moderator").wie(o, "name", "email").put("seit", iso(jetzt()))
                ereignis(r, "moderation", ich, r.text("stufe"), if (j.optBoolean("ja")) "${o.text("name")} moderiert jetzt." else "Der Vorschlag wurde abgelehnt.")
                ergebnis(true, if (j.optBoolean("ja")) "angenommen" else "abgelehnt")
            }
            "zurueckziehen" -> {
                mod.optJSONObject("offen")?.takeIf { it.optInt("von") == ich } ?: nein(404, "nicht_da")
                mod.remove("offen")
                ergebnis(true, "zurueckgezogen")
            }
            "einladung_zurueck" -> { mod.remove("einladung"); ergebnis(true, "zurueckgezogen") }
            "abwaehlen" -> {
                listOf("modus", "name", "email", "seit").forEach { mod.remove(it) }
                ereignis(r, "moderation", ich, r.text("stufe"), "${vorname(ich)} hat die Moderation beendet.")
                ergebnis(true, "abgewaehlt")
            }
            else -> feld("aktion", "Unbekannte Aktion.")
        }
        "POST vorschlag/#" -> {
            val v = r.liste("vorschlaege").objekte().firstOrNull { it.getInt("id") == zahl && it.text("status") == "offen" } ?: nein(404, "nicht_da")
            val ja = j.optBoolean("ja")
            when {
                v.optInt("von") == ich -> if (!ja) v.put("status", "zurueckgezogen")
                !ja -> v.put("status", "abgelehnt")
                else -> {
                    if (ich !in v.liste("zugestimmt").zahlen()) v.liste("zugestimmt").put(ich)
                    if (f.liste("eltern").zahlen().all { it in v.liste("zugestimmt").zahlen() }) {
                        v.put("status", "angenommen"); r.put("stufe", v.text("stufe"))
                    }
                }
            }
            ergebnis(true, v.text("status"))
        }
        "POST nachricht" -> {
            val text = j.text("text").trim()
            if (text.isEmpty()) feld("text", "Bitte schreibe etwas.")
            if (text.length > 4000) feld("text", "Die Nachricht ist zu lang.")
            val e = eintrag(f, ich, text, j.optBoolean("trotzdem"))
            if (sichtbar(r, ich).any { it.getInt("id") == j.optInt("antwort_auf") }) e.put("antwort_auf", j.optInt("antwort_auf"))
            Regex("\\d+").find(j.text("termine"))?.let { e.put("termin_id", it.value.toInt()) }
            ergebnis(true, if (e.text("stand") == "wartet") "wartet" else "gesendet")
        }
        "POST anfrage" -> {
            if (r.optBoolean("an")) nichtGetan("schon_an", "Der Elternraum ist schon eingerichtet.", 409)
            r.put("an", true).put("stufe", r.text("stufe").ifBlank { "mitlesen" }).put("zugestimmt", JSONArray().put(ich)).put("anfrage", ich)
            ergebnis(true, "angefragt", "Die Anfrage ist unterwegs.")
        }
        "POST pause" -> {
            val pausen = r.objekt("pausen")
            if (j.optBoolean("an")) {
                pauseNein(r, ich).takeIf { it.isNotEmpty() }?.let { nichtGetan("pause_nein", it, 409) }
                pausen.put(ich.toString(), iso(jetzt().plusHours(24)))
                r.objekt("pause_seit").put(ich.toString(), iso(jetzt()))
                ereignis(r, "pause", ich, r.text("stufe"), "${vorname(ich)} hat eine Pause eingelegt.")
            } else pausen.remove(ich.toString())
            ergebnis(true, if (j.optBoolean("an")) "pause" else "weiter")
        }
        "POST datei" -> {
            if (a.mime !in setOf("image/jpeg", "image/png", "application/pdf")) nein(415, "art")
            if (a.roh.isEmpty()) feld("datei", "Die Datei ist leer.")
            if (a.roh.size > 20 * 1024 * 1024) nein(413, "zu_gross")
            val name = a.abfrage["name"].orEmpty().substringAfterLast('/').trim().ifEmpty { "Datei" }.take(120)
            val e = eintrag(f, ich, "", false)
            e.put("datei", JSONObject().put("id", e.getInt("id")).put("name", name).put("mime", a.mime))
            dateien[e.getInt("id")] = Datei(a.roh, a.mime)
            ergebnis(true, if (e.text("stand") == "wartet") "wartet" else "gesendet").put("id", e.getInt("id"))
        }
        "GET datei/#" -> sichtbarer(zahl).let { dateien[it.getInt("id")] } ?: nein(404, "nicht_da")
        "GET verlauf.pdf" -> Datei(pdf("Mein Verlauf – ${f.text("titel")}", sichtbar(r, ich).map { e ->
            val am = zeitpunkt(e.text("am"))?.atZoneSameInstant(ZONE)?.toLocalDateTime()?.toString()?.replace('T', ' ').orEmpty()
            "$am  ${wer(f, e.optInt("von"))}: " + e.text("text").ifEmpty { "[Datei] " + e.optJSONObject("datei")?.text("name") }
        }), "application/pdf")
        else -> nein(404, "nicht_da")
    }
}
