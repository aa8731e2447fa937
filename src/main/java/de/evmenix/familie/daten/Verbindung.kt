package de.evmenix.familie.daten

import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authentisierte familie-Aufrufe mit Übersetzung der Fehlerfälle. Nutzer laufen
 * über die zentrale Stelle, Mitglieder über ihre eigene Adresse.
 */
class Verbindung(
    private val adresse: String,
    private val entwicklung: Boolean,
    private val version: Long = 0,
    private val koepfe: Map<String, String> = emptyMap(),
) {
    /**
     * When adresse equals ZENTRALE, ziel builds the central URL directly instead of passing the
     * address to Pruefung.
     */
    companion object {
        const val ZENTRALE = "dienst.example"
    }

    /**
     * Ok is produced only for a 2xx status with a parseable body; Fehler has code 0 when no
     * response was received, and json is set only when the body parsed.
     */
    sealed interface Antwort {
        data class Ok(val json: JSONObject) : Antwort

        data class Fehler(
            val wort: String,
            val code: Int = 0,
            val json: JSONObject? = null,
        ) : Antwort
    }

    /**
     * Sends no body; vordergrund only controls whether the foreground header is added.
     */
    suspend fun get(
        pfad: String,
        schluessel: String?,
        vordergrund: Boolean,
    ): Antwort = senden("GET", pfad, schluessel, null, vordergrund)

    /**
     * Defaults to a foreground call, unlike get, where the caller must choose.
     */
    suspend fun post(
        pfad: String,
        schluessel: String?,
        inhalt: JSONObject,
        vordergrund: Boolean = true,
    ): Antwort = senden("POST", pfad, schluessel, inhalt, vordergrund)

    /** Lädt rohe Bytes mit dem angegebenen MIME-Typ hoch. */
    suspend fun hochladen(
        pfad: String,
        schluessel: String,
        bytes: ByteArray,
        mime: String,
    ): Antwort = senden("POST", pfad, schluessel, null, true, bytes to mime)

    /**
     * The public callers pass either inhalt or datei, never both, so exactly one body is written
     * for POST requests.
     */
    private suspend fun senden(
        art: String,
        pfad: String,
        schluessel: String?,
        inhalt: JSONObject?,
        vordergrund: Boolean,
        datei: Pair<ByteArray, String>? = null,
    ): Antwort = withContext(Dispatchers.IO) {
        // An address that cannot become a URL fails here with code 0, before any connection is
        // opened.
        val weg = ziel(pfad) ?: return@withContext Antwort.Fehler("adresse")
        val hostKopf = weg.second
        val verb = try {
            (weg.first.openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            return@withContext Antwort.Fehler("adresse")
        }
        try {
            verb.requestMethod = art
            verb.connectTimeout = 10_000
            verb.readTimeout = 20_000
            verb.setRequestProperty("Accept", "application/json")
            // Das Versions-Kennzeichen geht mit, sofern eine Version gesetzt ist.
            if (version > 0) verb.setRequestProperty("X-EvmeNix-Version", version.toString())
            // Nur Aufrufe im Vordergrund werden markiert.
            if (vordergrund) verb.setRequestProperty("X-EvmeNix-Vordergrund", "1")
            // Im Entwicklungsbetrieb nennt der Host-Kopf die angesprochene Adresse.
            hostKopf?.let { verb.setRequestProperty("Host", it) }
            if (schluessel != null) {
                verb.setRequestProperty("Authorization", "Bearer $schluessel")
            }
            // These extra headers are set last, so setRequestProperty replaces any header of the
            // same name set above, Authorization included.
            koepfe.forEach { (k, v) -> verb.setRequestProperty(k, v) }
            if (inhalt != null) {
                verb.doOutput = true
                verb.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val text = inhalt.toString().toByteArray(Charsets.UTF_8)
                verb.outputStream.use { it.write(text) }
            }
            if (datei != null) {
                verb.readTimeout = 60_000 // Hochladen darf länger dauern
                verb.doOutput = true
                // A fixed length sends Content-Length up front and streams the bytes without
                // buffering the whole body first.
                verb.setFixedLengthStreamingMode(datei.first.size)
                verb.setRequestProperty("Content-Type", datei.second)
                verb.outputStream.use { it.write(datei.first) }
            }

            // Reading responseCode performs the request, so it must come after the body has been
            // written.
            val antwortCode = verb.responseCode
            // errorStream can be null for some error replies, which is why the read is null-safe
            // and falls back to an empty string.
            val strom = if (antwortCode >= 400) verb.errorStream else verb.inputStream
            val text = strom?.bufferedReader()?.use { it.readText() } ?: ""
            // An empty or non-JSON body makes the parser throw, which leaves json null.
            val json = try {
                // Eine Antwort als Liste wird unter "liste" in ein Objekt gepackt.
                if (text.trimStart().startsWith("[")) JSONObject().put("liste", JSONArray(text))
                else JSONObject(text)
            } catch (e: Exception) {
                null
            }
            when {
                // The branch order matters: a 401 whose body has {"fehler":"x"} yields Fehler("x",
                // 401, json), not "abgemeldet", and a 200 with a non-JSON body falls through to
                // "adresse" with code 200.
                antwortCode in 200..299 && json != null -> Antwort.Ok(json)
                json != null && json.has("fehler") -> Antwort.Fehler(json.optString("fehler"), antwortCode, json)
                antwortCode == 410 -> Antwort.Fehler("eingestellt", antwortCode, json)
                antwortCode == 401 -> Antwort.Fehler("abgemeldet", antwortCode, json)
                antwortCode == 429 -> Antwort.Fehler("zu_viele", antwortCode, json)
                antwortCode == 404 -> Antwort.Fehler("adresse", antwortCode)
                json != null -> Antwort.Fehler("unbekannt", antwortCode, json)
                else -> Antwort.Fehler("adresse", antwortCode)
            }
        } catch (e: UnknownHostException) {
            // Unbekannter Host: als Adressfehler melden, ohne technische Meldung
            Antwort.Fehler("adresse")
        } catch (e: IOException) {
            // UnknownHostException is caught first because it is an IOException; all other I/O
            // failures, such as timeouts, become "kein_netz".
            Log.w("MeineTermine", "Verbindung: ${e.javaClass.simpleName}: ${e.message}")
            Antwort.Fehler("kein_netz")
        } finally {
            // The finally block also runs after the early returns inside the try.
            verb.disconnect()
        }
    }

    /**
     * Lädt eine Datei gestreamt nach [ziel]. Der Fortschritt wird etwa alle
     * 256 KiB gemeldet; die Rückgabe ist der HTTP-Code (-1 = Verbindungs- oder
     * Längenfehler).
     */
    suspend fun laden(
        pfad: String,
        schluessel: String,
        ziel: File,
        fortschritt: (Long, Long) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        // As in senden, an unresolvable address fails before any connection is opened, here as -1.
        val weg = ziel(pfad) ?: return@withContext -1
        val verb = try {
            weg.first.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return@withContext -1
        }
        try {
            verb.connectTimeout = 10_000
            verb.readTimeout = 30_000
            weg.second?.let { verb.setRequestProperty("Host", it) }
            verb.setRequestProperty("Authorization", "Bearer $schluessel")
            if (version > 0) verb.setRequestProperty("X-EvmeNix-Version", version.toString())
            // Any status other than 200 is returned as-is, and the target file is never opened.
            if (verb.responseCode != 200) return@withContext verb.responseCode
            // This is -1 when the server sends no length, which turns off the completeness check
            // below.
            val soll = verb.contentLengthLong
            var geladen = 0L
            var gemeldet = 0L
            verb.inputStream.use { eingang ->
                ziel.outputStream().use { ausgang ->
                    val puffer = ByteArray(64 * 1024)
                    while (true) {
                        val gelesen = eingang.read(puffer)
                        if (gelesen < 0) break
                        ausgang.write(puffer, 0, gelesen)
                        geladen += gelesen
                        // A report fires once more than 256 KiB has arrived since the last one; if
                        // every read fills the 64 KiB buffer, that first happens at 320 KiB. The
                        // final bytes may go unreported.
                        if (geladen - gemeldet > 256 * 1024) {
                            gemeldet = geladen
                            // The loop suspends until the callback has run on the main thread.
                            withContext(Dispatchers.Main) { fortschritt(geladen, soll) }
                        }
                    }
                }
            }
            // Ein unvollständiger Strom zählt als Fehler.
            return@withContext if (soll > 0 && geladen != soll) -1 else 200
        } catch (e: IOException) {
            // A read or write failure partway through also gives -1, and the partly written file
            // is left in place.
            return@withContext -1
        } finally {
            verb.disconnect()
        }
    }

    /**
     * Returns the URL plus an optional Host header value, or null when no valid URL can be built.
     */
    private fun ziel(pfad: String): Pair<URL, String?>? {
        if (adresse == ZENTRALE) {
            return try {
                val url = if (entwicklung)
                    "http://127.0.0.1:8010/familie/v1/$pfad" // lokale zentrale Stelle
                else "https://$ZENTRALE/familie/v1/$pfad"
                Pair(URL(url), null)
            } catch (e: Exception) {
                null
            }
        }
        // If Pruefung.adresseAusEingabe returns null, the whole resolution returns null.
        val adr = Pruefung.adresseAusEingabe(adresse, entwicklung) ?: return null
        return try {
            if (entwicklung && adr.substringBefore(':').endsWith(".localhost")) {
                // Lokal über 127.0.0.1; die eigentliche Adresse geht als Host-Kopf mit.
                val port = adr.substringAfter(':', "80")
                Pair(URL("http://127.0.0.1:$port/familie/v1/$pfad"), adr)
            } else {
                Pair(URL("https://$adr/familie/v1/$pfad"), null)
            }
        } catch (e: Exception) {
            null
        }
    }
}
