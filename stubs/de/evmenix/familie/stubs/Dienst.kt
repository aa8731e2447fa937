/*
 * Stand-in for the familie/v1 server (central service and provider), NOT part of the app. This
 * file: the HTTP side on the JDK's own server. One process on 127.0.0.1:8010 answers both the
 * central calls and the provider calls under /familie/v1/. State lives in memory, seeded from
 * stubs/familie-v1.json; every start begins from the seed again.
 *
 * In-process:  Dienst.start() … Dienst.stop()      (tests, the start example)
 * On its own:  java -cp <test class path> de.evmenix.familie.stubs.Dienst [port] [seed file]
 */
package de.evmenix.familie.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Dienst {
    const val PORT = 8010
    private var server: HttpServer? = null

    /** The live state, open to tests that want to look or to play the specialist's part. */
    @Volatile
    lateinit var bestand: Bestand
        private set

    /** The seed: -Dfamilie.stubs.daten, else stubs/familie-v1.json next to the working or build folder. */
    fun seedDatei(): File {
        System.getProperty("familie.stubs.daten")?.let { return File(it) }
        val hier = File("stubs/familie-v1.json")
        if (hier.isFile) return hier
        val klassen = runCatching { File(Dienst::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
        return generateSequence(klassen) { it.parentFile }.map { File(it, "stubs/familie-v1.json") }.firstOrNull { it.isFile } ?: hier
    }

    /** Starts the server (a running one is stopped first) and returns its port. */
    @Synchronized
    fun start(port: Int = PORT, seed: File = seedDatei()): Int {
        stop()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        bestand = Bestand(JSONObject(seed.readText()), if (port == 0) http.address.port else port)
        http.createContext("/familie/v1/") { beantworten(it) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "familie-stub").apply { isDaemon = true } }
        http.start()
        server = http
        return http.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun beantworten(ex: HttpExchange) {
        val (status, inhalt) = try {
            val uri = ex.requestURI
            val pfad = uri.rawPath.removePrefix("/familie/v1/").split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
            val abfrage = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val koepfe = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
            val anfrage = Anfrage(ex.requestMethod, pfad, abfrage, koepfe, ex.requestBody.use { it.readBytes() })
            val b = bestand
            200 to synchronized(b) { b.bearbeiten(anfrage) }
        } catch (e: Abweisung) {
            e.status to e.json
        } catch (e: Exception) {
            System.err.println("familie-stub: ${e.javaClass.simpleName}: ${e.message}")
            500 to JSONObject().put("fehler", "unbekannt")
        }
        val (bytes, mime) = when (inhalt) {
            is Datei -> inhalt.bytes to inhalt.mime
            is JSONObject, is JSONArray -> inhalt.toString().toByteArray(Charsets.UTF_8) to "application/json; charset=utf-8"
            else -> "{}".toByteArray() to "application/json; charset=utf-8"
        }
        ex.responseHeaders.set("Content-Type", mime)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.getOrNull(0)?.toIntOrNull() ?: PORT, args.getOrNull(1)?.let(::File) ?: seedDatei())
        println("familie/v1 stand-in on http://127.0.0.1:$port/familie/v1/ (provider address ${bestand.adresse}); Ctrl-C ends it")
        Thread.currentThread().join()
    }
}
