package de.evmenix.familie.daten

import de.evmenix.familie.daten.Elternregeln.Stand
import de.evmenix.familie.daten.Elternregeln.Zustand
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules of the parents' space (their screens are tested with the screens). */
@RunWith(RobolectricTestRunner::class)
class ElternregelnTest {
    private fun eltern(json: String) = Lesen.eltern(JSONObject(json))

    @Test
    fun regeln() {
        assertEquals(Zustand.NurFachkraft, Elternregeln.zustand("aktiv", "nur_ueber_mich"))
        assertEquals(Zustand.Aus, Elternregeln.zustand("unbekannt", "freigabe"))
        // a case shows while not off, or while a link or a request is pending
        fun fall(e: ElternKurz?) = FallKurz(41, "", "", "", null, 0, 0, eltern = e)
        assertEquals(listOf(true, true, false, false), listOf(ElternKurz("aus", "", 0, link = true),
            ElternKurz("ruht", "", 0), ElternKurz("aus", "", 0), null).map { Elternregeln.zeigen(fall(it)) })

        // sending: only while talking and something is left today (null: no figure)
        val aktiv = eltern("""{"status":"aktiv","stufe":"mitlesen","ich_zugestimmt":true,"heute_frei":2}""")
        assertEquals(listOf(true, false, true, false), listOf(aktiv, aktiv.copy(heuteFrei = 0),
            eltern("""{"status":"aktiv","heute_frei":null}"""), aktiv.copy(status = "wartet_anderer"))
            .map { Elternregeln.sendenMoeglich(it) })
        // withdrawing one's yes: who said yes, while it waits or works
        assertEquals(listOf(true, true, false, false), listOf(aktiv, aktiv.copy(status = "wartet_anderer"),
            aktiv.copy(status = "ruht"), aktiv.copy(ichZugestimmt = false)).map { Elternregeln.zuruecknehmenMoeglich(it) })

        // proposals: answer what waits for you, withdraw your own open one
        val e = eltern("""{"ereignisse":[{"art":"vorschlag","id":1,"status":"offen","von":"Tom"},
            {"art":"vorschlag","id":2,"status":"offen","von":"du"},{"art":"vorschlag","id":3,"status":"angenommen","von":"du"},
            {"art":"vorschlag","id":4,"status":"offen","von":"Tom","ich_zugestimmt":true}],"vorschlag":{"id":9,"von":"du"}}""")
        assertEquals(listOf(true, false, false, false), e.ereignisse.map { Elternregeln.antwortMoeglich(it) })
        assertEquals(listOf(false, true, false, false), e.ereignisse.map { Elternregeln.zurueckziehenMoeglich(it) })
        assertFalse(Elternregeln.antwortMoeglich(e.vorschlag!!))
        // loosening goes down the order; an unknown new stage always loosens
        assertEquals(listOf(true, false, true), listOf("freigabe" to "mitlesen", "ohne" to "mitlesen", "ohne" to "x")
            .map { Elternregeln.lockert(it.first, it.second) })

        // own entries and what became of them
        val s = eltern("""{"eintraege":[{"id":1,"von_mir":true,"stand":"nicht_weitergegeben"},
            {"id":2,"von_mir":true,"stand":"wartet"},{"id":3,"stand":"nicht_weitergegeben"}]}""")
        assertEquals(listOf(Stand.NichtWeitergegeben, Stand.LiegtBeiFachkraft, Stand.Keiner), s.eintraege.map { Elternregeln.stand(it) })
        assertEquals(1, Elternregeln.nichtWeitergegeben(s))

        // files: path, too large
        assertEquals("fall/41/eltern/datei?name=b%20c%2B.pdf", Elternregeln.dateiPfad(41, "C:\\a/b c+.pdf"))
        assertEquals("fall/41/eltern/datei?name=Datei", Elternregeln.dateiPfad(41, "dir/ "))
        assertFalse(Elternregeln.zuGross(Elternregeln.HOECHSTENS_BYTES))
        assertTrue(Elternregeln.zuGross(Elternregeln.HOECHSTENS_BYTES + 1))
    }
}
