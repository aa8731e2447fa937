/*
 * Runs a bare HttpServer on the stub server's port and points Verbindung and Sitzung at it. Each
 * test sets antwort and then reads how the client turned that answer into a word, a code, a file
 * or an Ergebnis. The handler records each request's headers in koepfe, which the header checks
 * read after a call. The server is started before and stopped after every test.
 */
package de.evmenix.familie.daten

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import de.evmenix.familie.stubs.Dienst
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Verbindung's and Sitzung's reading of answers, against bare HTTP answers on 127.0.0.1:8010. */
@RunWith(RobolectricTestRunner::class)
class VerbindungTest {
    private lateinit var server: HttpServer
    /** Status and body of the next answer; status -1: announce 1000 bytes, send 4, hang up. */
    private var antwort = 200 to "{}"
    private var koepfe = mapOf<String, String>()
    /**
     * The third argument 7 is sent as the x-evmenix-version header.
     */
    private val v = Verbindung(Verbindung.ZENTRALE, true, 7)

    @Before
    fun an() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", Dienst.PORT), 0)
        server.createContext("/familie/v1/") { ex ->
            koepfe = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val (status, text) = antwort
            val b = text.toByteArray()
            // maxOf turns the status -1 into 200 while 1000 bytes are announced. Writing the four
            // bytes and closing then cuts the body short.
            ex.sendResponseHeaders(maxOf(status, 200), if (status < 0) 1000 else if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.write(b)
            ex.responseBody.flush()
            ex.close()
        }
        server.start()
    }

    @After
    fun aus() = server.stop(0)

    private fun get(status: Int, text: String): String = runBlocking {
        antwort = status to text
        // Reduces either outcome to one string, "ok:" with the JSON or word/code, so each case is
        // a single comparison.
        when (val a = v.get("x", "k", false)) {
            is Verbindung.Antwort.Ok -> "ok:${a.json}"
            is Verbindung.Antwort.Fehler -> "${a.wort}/${a.code}"
        }
    }

    @Test
    fun koepfeUndUnlesbareAntworten() {
        // (the status words themselves: RegelnTest.verbindungDeutetDieAntworten)
        assertEquals("adresse/502", get(502, "<html>"))
        assertEquals("adresse/200", get(200, "kaputt"))
        assertEquals("gesperrt/403", get(403, """{"fehler":"gesperrt","x":1}"""))
        // what goes with every call
        assertEquals("Bearer k", koepfe["authorization"])
        assertEquals("7", koepfe["x-evmenix-version"])
        // A get with false sends no foreground header.
        assertNull(koepfe["x-evmenix-vordergrund"])
        runBlocking { v.post("x", null, JSONObject()) }
        // This post with a null key sends the foreground header as "1" and no authorization header
        // at all.
        assertEquals("1", koepfe["x-evmenix-vordergrund"])
        assertNull(koepfe["authorization"])
    }

    @Test
    fun ladenMeldetAbbruch() {
        val ziel = File.createTempFile("laden", "")
        fun laden(status: Int, text: String) = runBlocking {
            antwort = status to text
            // The progress callback is ignored, and the result is the status code, or -1 when the
            // body is cut short.
            v.laden("app/datei", "k", ziel) { _, _ -> }
        }
        assertEquals(200, laden(200, "paket"))
        assertEquals("paket", ziel.readText())
        assertEquals(404, laden(404, "{}"))
        // cut off before the announced length: -1, with the part on disk ("unvollstaendig")
        assertEquals(-1, laden(-1, "teil"))
        assertEquals("teil", ziel.readText())
    }

    @Test
    fun sitzungLiestAbweisungen() {
        val kontext: Context = ApplicationProvider.getApplicationContext()
        // Sitzung reads the key and address from Tresor, so both are stored before it is created.
        Tresor(kontext).apply { schluessel = "k"; adresse = Verbindung.ZENTRALE }
        val sitzung = Sitzung(kontext)
        fun stufe(status: Int, text: String) = runBlocking {
            antwort = status to text
            sitzung.elternStufe(41, "ohne")
        }
        // Field errors give "feld:" plus the field name, and the message is dropped.
        assertEquals(Ergebnis(false, "feld:email", ""),
            stufe(422, """{"message":"Bitte prüfen.","errors":{"email":["falsch"]}}"""))
        // A message without field errors becomes the sentence, with the word "unbekannt".
        assertEquals(Ergebnis(false, "unbekannt", "Bitte prüfen."), stufe(422, """{"message":"Bitte prüfen."}"""))
        assertEquals(Ergebnis(false, "zu_spaet", ""), stufe(422, """{"fehler":"zu_spaet"}"""))
        // For 409, the body's code and satz become the word and sentence.
        assertEquals(Ergebnis(false, "voll", "Heute nicht mehr."),
            stufe(409, """{"ok":false,"code":"voll","satz":"Heute nicht mehr."}"""))
        assertEquals(Ergebnis(true, "", ""), stufe(200, "{}"))
    }
}
