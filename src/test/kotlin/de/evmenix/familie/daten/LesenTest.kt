/*
 * Parses a start answer and a case answer from literal JSON with Lesen and checks that each field
 * lands in the model under its server name. It also covers the fallbacks for missing or unreadable
 * parts. The start answer is also run through startNurKommende and parsed again, to see what the
 * offline copy keeps and blanks out. Robolectric supplies a working org.json.
 */
package de.evmenix.familie.daten

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lesen: the start and case answers under the server's field names, and the offline copy. */
@RunWith(RobolectricTestRunner::class)
class LesenTest {
    /**
     * The first case has every field and the second only a few. The third array entry is a plain
     * string, not an object.
     */
    private val startJson = JSONObject("""{"vorname":"Anna","traeger":"KFH","traeger_telefon":"0301",
        "faelle":[{"id":41,"titel":"Familie Berger","rolle":"Mutter","status_label":"läuft",
          "naechster":{"datum":"2026-12-24","wochentag":"Do","zeit":"10:00","art":"Umgang","ort":"Büro"},
          "anzahl_kommend":3,"ungelesen":2,"hilfeform":"Begleitung","zustimmung_offen":1,"berichte":2,
          "berichte_vorab":true,"bereich":"umgang",
          "eltern":{"status":"aktiv","stufe":"mitlesen","neu":4,"link":true,"anfrage":true,"moderator":"M","wartet_auf":"Tom"},
          "einladung":{"stand":"","code":"1"}},
         {"id":42,"titel":"Zwei","kinder":"Mia (7)","einladung":{"stand":"offen","code":"482913","bis":"morgen"}},
         "kein Objekt"]}""")

    @Test
    fun start() {
        val s = Lesen.start(startJson)
        assertEquals(listOf("Anna", "KFH", "0301"), listOf(s.vorname, s.traeger, s.traegerTelefon))
        // The string entry is skipped, leaving two cases.
        assertEquals(2, s.faelle.size)
        val f = s.faelle[0]
        assertEquals(listOf(41, 3, 2, 1, 2), listOf(f.id, f.anzahlKommend, f.ungelesen, f.zustimmungOffen, f.berichte))
        // With no kinder field, kinder takes the case title.
        assertEquals(listOf("Familie Berger", "Mutter", "läuft", "Begleitung", "umgang", "Familie Berger"),
            listOf(f.titel, f.rolle, f.statusLabel, f.hilfeform, f.bereich, f.kinder))
        assertTrue(f.berichteVorab)
        val n = f.naechster!!
        // The ISO date is shown as day.month.year, while isoDatum keeps the ISO form.
        assertEquals(listOf("24.12.2026", "2026-12-24", "Do", "10:00", "Umgang", "Büro"),
            listOf(n.datum, n.isoDatum, n.wochentag, n.zeit, n.art, n.ort))
        assertEquals(ElternKurz(status = "aktiv", stufe = "mitlesen", neu = 4, link = true, anfrage = true,
            moderator = "M", wartetAuf = "Tom"), f.eltern)
        // An invitation with an empty stand becomes null, while the second case's open invitation
        // is kept in full.
        assertNull(f.einladung)
        assertEquals(Einladung(stand = "offen", code = "482913", bis = "morgen"), s.faelle[1].einladung)

        // the offline copy keeps the upcoming dates only
        val k = Lesen.start(Lesen.startNurKommende(startJson))
        // The kinder fallback to the title survives the offline copy.
        assertEquals(listOf("Familie Berger", "Mia (7)"), k.faelle.map { it.kinder })
        assertEquals(n, k.faelle[0].naechster)
        // The offline copy keeps the upcoming count and the next date. It zeroes the unread count,
        // drops eltern and einladung, and empties vorname.
        assertEquals(listOf(3, 0, null, null, ""), listOf(k.faelle[0].anzahlKommend, k.faelle[0].ungelesen,
            k.faelle[0].eltern, k.faelle[1].einladung, k.vorname))
    }

    @Test
    fun fall() {
        val f = Lesen.fall(JSONObject("""{
          "kopf":{"id":41,"titel":"Familie Berger","rolle":"Mutter","status_label":"läuft","umgangsform":"begleitet"},
          "naechster":{"id":7,"datum":"24.12.","wochentag":"Do","zeit":"10:00 – 11:00","iso_datum":"2026-12-24",
            "iso_start":"10:00","art":"Umgang","ort":"Büro","status_label":"bestätigt","status":"ok","absagbar":true,
            "kalender":true,"abweichungen":["Raum 2",""," "],"kurzfristig":true,"ersatz_offen":true,"vorschlag":true},
          "kommende":[{"id":8,"status_color":"gelb","status":"ok"},{"id":9,"status":"ok"}],
          "weitere_fruehere":5,
          "umplanungen":[{"alt":"Mo","neu_label":"Di","token":"t1","termin_id":8},{"alt_label":"x","token":""}],
          "nachrichten_ungelesen":1,"traeger_telefon":"0301",
          "offene_anfragen":[{"typ":"absage","betreff":"Termin","am":"1.12."}],
          "nachtruhe":{"von":"21:30","bis":"kaputt"},
          "erreichbar":{"ich":{"von":"09:00","bis":"17:00","eigen":true,"aendern_ab":""},"gemeinsam":{"von":"10:00"}},
          "chat_termine":{"fachkraft":[{"id":1,"zeile":"a"},{"id":1,"zeile":"doppelt"},{"id":0,"zeile":"x"},
            {"id":2,"zeile":""},{"id":3,"zeile":"b"},{"id":4,"zeile":"c"},{"id":5,"zeile":"d"}]}}"""))
        assertEquals(Kopf(41, "Familie Berger", "Mutter", "läuft", "begleitet"), f.kopf)
        val t = f.naechster!!
        assertEquals(listOf("24.12.", "Do", "10:00 – 11:00", "2026-12-24", "10:00", "Umgang", "Büro", "bestätigt", "ok"),
            listOf(t.datum, t.wochentag, t.zeit, t.isoDatum, t.isoStart, t.art, t.ort, t.statusLabel, t.statusFarbe))
        // Blank and space-only abweichungen are dropped, leaving one entry.
        assertEquals(listOf(7, listOf("Raum 2")), listOf(t.id, t.abweichungen))
        // A missing vergangen reads as false.
        assertTrue(t.absagbar && t.kalender && t.kurzfristig && t.ersatzOffen && t.vorschlag && !t.vergangen)
        // status_color wins when present; otherwise status fills statusFarbe.
        assertEquals(listOf("gelb", "ok"), f.kommende.map { it.statusFarbe })
        assertEquals(listOf(5, 1), listOf(f.weitereFruehere, f.nachrichtenUngelesen))
        // "alt" fills altLabel, and the second entry is dropped because its token is empty.
        assertEquals(listOf(Umplanung(altLabel = "Mo", neuLabel = "Di", token = "t1", terminId = 8)), f.umplanungen)
        assertEquals("0301", f.traegerTelefon)
        assertEquals(listOf(OffeneAnfrage(typ = "absage", betreff = "Termin", am = "1.12.")), f.offeneAnfragen)
        // unreadable parts fall back one by one
        assertEquals(Nachtruhe(an = true, von = 21 * 60 + 30, bis = Nachtruhe.VORGABE.bis), f.nachtruhe)
        assertEquals(Erreichbar(gemeinsam = null, ich = Zeitfenster(9 * 60, 17 * 60), eigen = true, aendernAb = null), f.erreichbar)
        // chat dates: with id and line, each id once, three at most
        assertEquals(listOf("a", "b", "c"), f.chatTermineFachkraft.map { it.zeile })
        // An empty object gives a zero head, the default quiet hours and no reachability.
        val leer = Lesen.fall(JSONObject())
        assertEquals(listOf(Kopf(0, "", "", "", ""), Nachtruhe.VORGABE, null), listOf(leer.kopf, leer.nachtruhe, leer.erreichbar))
    }
}
