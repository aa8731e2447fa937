/*
 * Reads the server's JSON answers into the app's data objects, such as appointments, the start
 * list, the case sheet, the parents' channel, messages, reports and availability. Each reader only
 * looks up keys through three helpers. text turns a missing key or a JSON null into "". objekte
 * skips array entries that are not objects. texte drops blank strings. Bigger readers reuse
 * smaller ones: fall uses termin, bericht, kontakt, erreichbar and chatTermine, and eltern and
 * nachrichten share reaktionen and zitat. The object holds no state, so the calls can run in any
 * order. The two NurKommende functions work the other way round and build smaller JSON objects
 * that fall and start can read again.
 */
package de.evmenix.familie.daten

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Liest die JSON-Antworten des servers in Dinge mit Namen.
 */
object Lesen {

    /**
     * isNull is true both for a missing key and for an explicit JSON null, and both cases give "".
     * Any other value comes back through optString, so a number or boolean arrives as its text
     * form.
     */
    private fun text(obj: JSONObject, name: String): String =
        if (obj.isNull(name)) "" else obj.optString(name, "")

    /**
     * A null array gives an empty list. Entries that are not JSON objects are skipped, so the
     * result can be shorter than the array, and its positions need not match the array's indices.
     */
    private fun objekte(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /**
     * Each entry is read as text with "" as the fallback, and blank results are removed. For
     * example, ["a", "", " "] yields ["a"].
     */
    private fun texte(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
    }

    /**
     * statusFarbe falls back to the plain status when status_color is blank. kalender comes from
     * the "kalender" key.
     */
    fun termin(j: JSONObject) = Termin(
        id = j.optInt("id"),
        datum = text(j, "datum"), wochentag = text(j, "wochentag"), zeit = text(j, "zeit"),
        isoDatum = text(j, "iso_datum"), isoStart = text(j, "iso_start"),
        art = text(j, "art"), ort = text(j, "ort"),
        statusLabel = text(j, "status_label"),
        statusFarbe = text(j, "status_color").ifBlank { text(j, "status") },
        vergangen = j.optBoolean("vergangen"), absagbar = j.optBoolean("absagbar"),
        kalender = j.optBoolean("kalender"),
        abweichungen = texte(j.optJSONArray("abweichungen")),
        kurzfristig = j.optBoolean("kurzfristig"),
        ersatzOffen = j.optBoolean("ersatz_offen"),
        vorschlag = j.optBoolean("vorschlag"),
    )

    /**
     * LocalDate.parse accepts yyyy-MM-dd, which is then shown as dd.MM.yyyy. Any text it rejects,
     * including "", is returned unchanged instead of throwing, so a bad date still shows
     * something.
     */
    private fun datumDeutsch(roh: String): String =
        runCatching {
            LocalDate.parse(roh).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrElse { roh }

    /**
     * einladung is dropped when stand is blank. kinder uses titel only when the kinder key is
     * missing.
     */
    fun start(j: JSONObject) = Start(
        vorname = text(j, "vorname"),
        traeger = text(j, "traeger"),
        traegerTelefon = text(j, "traeger_telefon"),
        faelle = objekte(j.optJSONArray("faelle")).map { f ->
            FallKurz(
                id = f.optInt("id"),
                titel = text(f, "titel"),
                rolle = text(f, "rolle"),
                statusLabel = text(f, "status_label"),
                naechster = f.optJSONObject("naechster")?.let {
                    // datum is the display form and isoDatum keeps the server text for
                    // comparisons.
                    NaechsterKurz(
                        datum = datumDeutsch(text(it, "datum")),
                        wochentag = text(it, "wochentag"), zeit = text(it, "zeit"),
                        art = text(it, "art"), ort = text(it, "ort"),
                        isoDatum = text(it, "datum"),
                    )
                },
                anzahlKommend = f.optInt("anzahl_kommend"),
                ungelesen = f.optInt("ungelesen"),
                hilfeform = text(f, "hilfeform"),
                kinder = if (f.has("kinder")) text(f, "kinder") else text(f, "titel"),
                zustimmungOffen = f.optInt("zustimmung_offen"),
                berichte = f.optInt("berichte"),
                berichteVorab = f.optBoolean("berichte_vorab"),
                bereich = text(f, "bereich"),
                eltern = f.optJSONObject("eltern")?.let { e ->
                    ElternKurz(status = text(e, "status"), stufe = text(e, "stufe"),
                               neu = e.optInt("neu"), link = e.optBoolean("link"),
                               anfrage = e.optBoolean("anfrage"),
                               moderator = text(e, "moderator"),
                               wartetAuf = text(e, "wartet_auf"))
                },
                einladung = f.optJSONObject("einladung")?.let { e ->
                    Einladung(stand = text(e, "stand"), code = text(e, "code"),
                              bis = text(e, "bis"))
                }?.takeIf { it.stand.isNotBlank() },
            )
        },
        ohneFachstelle = j.optBoolean("ohne_fachstelle"),
    )

    /**
     * Builds the case sheet, and it never throws for missing parts. A missing kopf becomes Kopf(0,
     * "", "", "", ""), and a missing naechster or kontakt stays null. In umplanungen, the short
     * keys alt and neu win over alt_label and neu_label. A missing nachtruhe object gives
     * Nachtruhe.VORGABE. If the object is present, an defaults to true, and von and bis each fall
     * back on their own to the VORGABE value when Handlungen.minuten cannot read them. Both chat
     * lists come from the same chat_termine object, under fachkraft and eltern.
     */
    fun fall(j: JSONObject) = FallBlatt(
        kopf = j.optJSONObject("kopf")?.let { k ->
            Kopf(id = k.optInt("id"), titel = text(k, "titel"),
                 rolle = text(k, "rolle"), statusLabel = text(k, "status_label"),
                 umgangsform = text(k, "umgangsform"))
        } ?: Kopf(0, "", "", "", ""),
        naechster = j.optJSONObject("naechster")?.let { termin(it) },
        kommende = objekte(j.optJSONArray("kommende")).map { termin(it) },
        fruehere = objekte(j.optJSONArray("fruehere")).map { termin(it) },
        weitereFruehere = j.optInt("weitere_fruehere"),
        // offene verlegungen, nur mit token
        umplanungen = objekte(j.optJSONArray("umplanungen")).map { u ->
            Umplanung(altLabel = text(u, "alt").ifBlank { text(u, "alt_label") },
                      neuLabel = text(u, "neu").ifBlank { text(u, "neu_label") },
                      token = text(u, "token"), terminId = u.optInt("termin_id"))
        }.filter { it.token.isNotBlank() },
        nachrichtenUngelesen = j.optInt("nachrichten_ungelesen"),
        berichte = objekte(j.optJSONArray("berichte")).map { bericht(it) },
        kontakt = j.optJSONObject("kontakt")?.let { kontakt(it) },
        traegerTelefon = text(j, "traeger_telefon"),
        offeneAnfragen = objekte(j.optJSONArray("offene_anfragen")).map { a ->
            OffeneAnfrage(typ = text(a, "typ"), betreff = text(a, "betreff"),
                          am = text(a, "am"))
        },
        nachtruhe = j.optJSONObject("nachtruhe")?.let { n ->
            Nachtruhe(an = n.optBoolean("an", true),
                      von = Handlungen.minuten(text(n, "von")) ?: Nachtruhe.VORGABE.von,
                      bis = Handlungen.minuten(text(n, "bis")) ?: Nachtruhe.VORGABE.bis)
        } ?: Nachtruhe.VORGABE,
        erreichbar = j.optJSONObject("erreichbar")?.let { erreichbar(it) },
        chatTermineFachkraft = chatTermine(j.optJSONObject("chat_termine")?.optJSONArray("fachkraft")),
        chatTermineEltern = chatTermine(j.optJSONObject("chat_termine")?.optJSONArray("eltern")),
    )

    /** chat-termine: nur mit id und zeile, je id einmal, hoechstens 3. */
    fun chatTermine(a: JSONArray?): List<ChatTermin> = objekte(a).map { t ->
        ChatTermin(id = t.optInt("id"), art = text(t, "art"), wort = text(t, "wort"),
            lang = text(t, "lang"), gespraech = t.optBoolean("gespraech"),
            kurz = text(t, "kurz"), tagLang = text(t, "tag_lang"), zeit = text(t, "zeit"),
            zeile = text(t, "zeile"), bg = text(t, "bg"), fg = text(t, "fg"),
            rand = text(t, "rand"), aktiv = text(t, "aktiv"))
    }.filter { it.id > 0 && it.zeile.isNotBlank() }.distinctBy { it.id }.take(3)

    /**
     * gelesenSatz takes the server flag when the key exists, and otherwise it is true only when
     * stufe equals "mitlesen". An attachment is kept only with a positive id. vorschlag and each
     * ereignis are dropped unless their id is positive. knoepfe and both wartetAuf lists keep
     * every entry, blank ones included, unlike texte. moderation.angaben keeps each value as opt
     * returns it, so nested objects and arrays stay org.json types. halt and moderation are null
     * when their objects are missing.
     */
    fun eltern(j: JSONObject) = Eltern(
        status = text(j, "status"),
        stufe = text(j, "stufe"),
        ichZugestimmt = j.optBoolean("ich_zugestimmt"),
        anderer = text(j, "anderer"),
        // -1 = keine angabe
        heuteFrei = if (j.isNull("heute_frei")) -1 else j.optInt("heute_frei", -1),
        gelesenSatz = j.optBoolean("gelesen_satz", text(j, "stufe") == "mitlesen"),
        eintraege = objekte(j.optJSONArray("eintraege")).map { e ->
            ElternEintrag(
                id = e.optInt("id"), vonMir = e.optBoolean("von_mir"),
                text = text(e, "text"),
                datei = e.optJSONObject("datei")
                    ?.let { d -> ElternDatei(d.optInt("id"), text(d, "name"), text(d, "mime")) }
                    ?.takeIf { it.id > 0 },
                am = text(e, "am"), stand = text(e, "stand"),
                grund = text(e, "grund"), vonFachkraft = e.optBoolean("von_fachkraft"),
                weitergegeben = e.optBoolean("weitergegeben"),
                kommentar = text(e, "kommentar"), kommtAn = text(e, "kommt_an"),
                reaktionen = reaktionen(e.optJSONArray("reaktionen")),
                antwortAuf = zitat(e.optJSONObject("antwort_auf")),
                vonName = text(e, "von_name"),
            )
        },
        neu = j.optInt("neu"),
        knoepfe = j.optJSONArray("knoepfe")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList(),
        knoepfeGesperrt = j.optBoolean("knoepfe_gesperrt"),
        vorschlag = j.optJSONObject("vorschlag")?.let { v ->
            ElternVorschlag(
                id = v.optInt("id"), stufe = text(v, "stufe"), wort = text(v, "wort"),
                von = text(v, "von"), vonName = text(v, "von_name"),
                ichZugestimmt = v.optBoolean("ich_zugestimmt"),
                wartetAuf = v.optJSONArray("wartet_auf")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }
                } ?: emptyList(),
            )
        }?.takeIf { it.id > 0 },
        ereignisse = objekte(j.optJSONArray("ereignisse")).map { ev ->
            ElternEreignis(
                art = text(ev, "art"), id = ev.optInt("id"), am = text(ev, "am"),
                stufe = text(ev, "stufe"), wort = text(ev, "wort"),
                von = text(ev, "von"), vonName = text(ev, "von_name"),
                status = text(ev, "status"),
                ichZugestimmt = ev.optBoolean("ich_zugestimmt"),
                wartetAuf = ev.optJSONArray("wartet_auf")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }
                } ?: emptyList(),
                satz = text(ev, "satz"),
            )
        }.filter { it.id > 0 },
        // halt / pause
        halt = j.optJSONObject("halt")?.let { h ->
            val stopp = h.optJSONObject("stopp")
            // stoppArt and pauseEigenBis are null when absent or blank, while stoppBis and stoppVon
            // stay "" in that case.
            Halt(
                stoppArt = stopp?.let { text(it, "art") }?.takeIf { it.isNotBlank() },
                stoppBis = stopp?.let { text(it, "bis") }.orEmpty(),
                stoppVon = stopp?.let { text(it, "von") }.orEmpty(),
                pauseEigenBis = h.optJSONObject("pause_eigen")?.let { text(it, "bis") }?.takeIf { it.isNotBlank() },
                pauseMoeglich = h.optBoolean("pause_moeglich"),
                pauseNein = text(h, "pause_nein"),
                pauseBis = text(h, "pause_bis"),
                andererSatz = text(h, "anderer_satz"),
            )
        },
        regelnNeu = j.optBoolean("regeln_neu"),
        ohneFachstelle = j.optBoolean("ohne_fachstelle"),
        melden = j.optBoolean("melden"),
        moderation = j.optJSONObject("moderation")?.let { m ->
            Moderation(modus = text(m, "modus"), grund = text(m, "grund"),
                moderatorName = text(m, "name"), moderatorEmail = text(m, "email"),
                frist = text(m, "frist_bis"),
                // rohen angaben-hash halten
                angaben = m.optJSONObject("angaben")?.let { a ->
                    a.keys().asSequence().associateWith { a.opt(it) }
                } ?: emptyMap(),
                vorschlag = m.optJSONObject("offen")?.let { o ->
                    ModerationVorschlag(typ = text(o, "art"),
                        vonMir = o.optBoolean("von_mir"),
                        moderatorName = text(o, "name"), moderatorEmail = text(o, "email"))
                },
                kannAngeben = m.optBoolean("kann_angeben"),
                kannDirekt = m.optBoolean("kann_direkt"),
                kannAbwaehlen = m.optBoolean("kann_abwaehlen"),
                seit = text(m, "seit"),
                // einladung nur mit http-link
                einladung = m.optJSONObject("einladung")?.let { e ->
                    ModEinladung(link = text(e, "link"), bis = text(e, "bis"))
                }?.takeIf { it.link.startsWith("http") },
                einladungNicht = m.optBoolean("einladung_nicht"))
        },
    )

    /**
     * optInt gives 0 for a missing id, so a quote without a positive id becomes null, just like a
     * missing object.
     */
    fun zitat(o: JSONObject?): Zitat? {
        if (o == null) return null
        val z = Zitat(id = o.optInt("id"), wer = text(o, "wer"), text = text(o, "text"))
        return if (z.id > 0) z else null
    }

    /**
     * A reaction is kept only if it has a non-blank bild and an anzahl above 0. So an entry with
     * anzahl 0 or a missing count is dropped. wer keeps the raw names in server order.
     */
    fun reaktionen(a: JSONArray?): List<Reaktion> = objekte(a).map { r ->
        Reaktion(zeichen = text(r, "zeichen"), bild = text(r, "bild"),
                 anzahl = r.optInt("anzahl"), ich = r.optBoolean("ich"),
                 wer = r.optJSONArray("wer")?.let { a ->
                     (0 until a.length()).map { a.optString(it) }
                 } ?: emptyList())
    }.filter { it.bild.isNotBlank() && it.anzahl > 0 }

    /** erreichbarkeits-fenster eines {von,bis}-objekts – ohne minuten kein fenster. */
    private fun erreichbarFenster(obj: JSONObject?): Zeitfenster? {
        // The ?: return null inside the constructor arguments leaves the whole function. If either
        // von or bis cannot be read by Handlungen.minuten, the result is no window at all rather
        // than half a window.
        if (obj == null) return null
        return Zeitfenster(
            von = Handlungen.minuten(text(obj, "von")) ?: return null,
            bis = Handlungen.minuten(text(obj, "bis")) ?: return null,
        )
    }

    /**
     * a missing or unreadable ich window becomes 8*60 to 20*60, i.e. 480 to 1200 minutes. eigen
     * is false when ich is missing.
     */
    fun erreichbar(e: JSONObject): Erreichbar {
        // The same ich object feeds the window, eigen and aendernAb. Unlike ich, gemeinsam has no
        // default and stays null when it is missing or unreadable. aendernAb is null when it is
        // missing or blank.
        val ich = e.optJSONObject("ich")
        return Erreichbar(
            gemeinsam = erreichbarFenster(e.optJSONObject("gemeinsam")),
            ich = erreichbarFenster(ich) ?: Zeitfenster(8 * 60, 20 * 60),
            eigen = ich?.optBoolean("eigen") == true,
            aendernAb = ich?.let { text(it, "aendern_ab") }?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Missing or null contact fields become empty strings, never null.
     */
    fun kontakt(k: JSONObject) = Kontakt(
        telefon = text(k, "telefon"),
        email = text(k, "email"),
        adresse = text(k, "adresse"),
    )

    /**
     * A section is kept only when both key and titel are non-blank. faden entries are not filtered
     * and keep the server's order, with missing flags read as false.
     */
    fun bericht(b: JSONObject) = Bericht(
        id = b.optInt("id"),
        titel = text(b, "titel"),
        typ = text(b, "typ"),
        zeitraum = text(b, "zeitraum"),
        vorab = b.optBoolean("vorab"),
        abschnitte = objekte(b.optJSONArray("abschnitte"))
            .map { Abschnitt(key = text(it, "key"), titel = text(it, "titel")) }
            .filter { it.key.isNotBlank() && it.titel.isNotBlank() },
        faden = objekte(b.optJSONArray("faden")).map { f ->
            BerichtEintrag(
                ich = f.optBoolean("ich"),
                wer = text(f, "wer"),
                art = text(f, "art"),
                text = text(f, "text"),
                abschnitt = text(f, "abschnitt"),
                am = text(f, "am"),
                erledigt = f.optBoolean("erledigt"),
            )
        },
    )

    /**
     * The messages sit under the "liste" key, and a missing list yields an empty result. A message
     * without termin_id gets terminId 0 from optInt.
     */
    fun nachrichten(j: JSONObject): List<Nachricht> =
        objekte(j.optJSONArray("liste")).map {
            Nachricht(
                id = it.optInt("id"),
                vonFachkraft = it.optBoolean("von_fachkraft"),
                autor = text(it, "autor"),
                text = text(it, "text"),
                am = text(it, "am"),
                terminId = it.optInt("termin_id"),
                reaktionen = reaktionen(it.optJSONArray("reaktionen")),
                antwortAuf = zitat(it.optJSONObject("antwort_auf")),
            )
        }

    /**
     * The result is null for a null object or one without an "ok" key. When "ok" is present but
     * optBoolean cannot read it, ok is false.
     */
    fun ergebnis(j: JSONObject?): Ergebnis? =
        if (j != null && j.has("ok")) Ergebnis(
            ok = j.optBoolean("ok"),
            code = text(j, "code"),
            satz = text(j, "satz"),
        ) else null

    /** Prüfergebnis mit Punkten und Alternativen (Alternativen nur mit datum und start). */
    fun pruefergebnis(j: JSONObject): Pruefergebnis = Pruefergebnis(
        ok = j.optBoolean("ok"),
        grund = text(j, "grund"),
        label = text(j, "label"),
        ende = text(j, "ende"),
        punkte = objekte(j.optJSONArray("punkte")).map {
            // Check points are not filtered. A point without an ok flag counts as not ok.
            Pruefpunkt(label = text(it, "label"), ok = it.optBoolean("ok"),
                       hinweis = text(it, "hinweis"))
        },
        alternativen = objekte(j.optJSONArray("alternativen")).map {
            Alternative(datum = text(it, "datum"), start = text(it, "start"),
                        label = text(it, "label"))
        }.filter { it.datum.isNotBlank() && it.start.isNotBlank() },
    )

    fun verfuegbarkeit(j: JSONObject): Verfuegbarkeit {
        val gruende = j.optJSONObject("gruende")
        val reihe = listOf("urlaub", "krank", "sonstiges")   // feste anzeigereihenfolge
        // Each reason key maps to its label, and a missing label falls back to the key itself.
        // Keys outside reihe get index reihe.size, which is 3, so they sort after the known ones.
        // sortedBy is stable, so they keep the order keys() gives them. For example, {frei,
        // sonstiges, urlaub} becomes urlaub, sonstiges, frei.
        val gruendeListe = if (gruende != null) {
            gruende.keys().asSequence().map { it to gruende.optString(it, it) }.toList()
                .sortedBy { (k, _) -> reihe.indexOf(k).let { if (it < 0) reihe.size else it } }
        } else listOf("urlaub" to "Urlaub", "krank" to "Krank", "sonstiges" to "Sonstiges")
        val personen = objekte(j.optJSONArray("personen")).map { p ->
            val fensterJeTag = p.optJSONObject("slots")
            // Every day in Handlungen.WOCHENTAGE becomes a key, even when slots is missing or has
            // no array for that day. Such days get whatever fensterLesen returns for null.
            val tage = Handlungen.WOCHENTAGE.associateWith { t ->
                Handlungen.fensterLesen(fensterJeTag?.optJSONArray(t))
            }
            val gem = p.optJSONObject("gemeldet")
            // geaendertVon and geaendertBis are null when gemeldet is missing or the value is blank.
            ZeitPerson(
                personId = p.optInt("person_id"), name = text(p, "name"),
                istSelbst = p.optBoolean("ist_selbst"), rolle = text(p, "rolle"),
                tage = tage,
                geaendertVon = gem?.let { text(it, "von") }?.takeIf { it.isNotBlank() },
                geaendertBis = gem?.let { text(it, "bis") }?.takeIf { it.isNotBlank() },
            )
        }
        // abVorgabe is "" when the server sends none.
        return Verfuegbarkeit(personen = personen, gruende = gruendeListe,
                              abVorgabe = text(j, "ab_vorgabe"))
    }

    // verkleinerte kopien: nur kopf, naechster und kommende termine

    fun fallNurKommende(j: JSONObject) = JSONObject().apply {
        // The result only carries kopf, naechster and kommende. When fall reads it back, every
        // other field takes its fallback, for example empty lists, a null kontakt and
        // Nachtruhe.VORGABE.
        j.optJSONObject("kopf")?.let { put("kopf", it) }
        j.optJSONObject("naechster")?.let { put("naechster", it) }
        // kommende is always written, as an empty array when the source has none.
        put("kommende", j.optJSONArray("kommende") ?: JSONArray())
    }

    fun startNurKommende(j: JSONObject) = JSONObject().apply {
        // The flag is written only when true, which is enough because start reads a missing
        // ohne_fachstelle as false.
        if (j.optBoolean("ohne_fachstelle")) put("ohne_fachstelle", true)
        val arr = JSONArray()
        // Only entries that are JSON objects are copied, in their original order, and each one
        // becomes a new, smaller object.
        objekte(j.optJSONArray("faelle")).forEach { f ->
            arr.put(JSONObject().apply {
                put("id", f.optInt("id"))
                put("titel", f.optString("titel"))
                // kinder is copied only when present. This keeps start's has("kinder") check
                // working, so a case without kinder still falls back to titel after the round
                // trip.
                if (f.has("kinder")) put("kinder", f.optString("kinder"))
                put("hilfeform", f.optString("hilfeform"))
                if (f.has("bereich")) put("bereich", f.optString("bereich"))
                put("rolle", f.optString("rolle"))
                f.optJSONObject("naechster")?.let { put("naechster", it) }
                // Counters such as ungelesen and berichte, and the eltern and einladung objects,
                // are left out. start then reads them as 0 or null.
                put("anzahl_kommend", f.optInt("anzahl_kommend"))
            })
        }
        // faelle is always written, as an empty array when the source had no cases.
        put("faelle", arr)
    }
}
