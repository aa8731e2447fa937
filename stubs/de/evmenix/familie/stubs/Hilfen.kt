/*
 * Stand-in for the familie/v1 server (central service and provider), NOT part of the app: it lets
 * the tests and local runs reach every call the app makes. This file: small helpers (times,
 * refusals, a tiny PDF writer, JSON access).
 */
package de.evmenix.familie.stubs

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

val ZONE: ZoneId = ZoneId.of("Europe/Berlin")
val zufall = SecureRandom()
val WOCHENTAGE = listOf("Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag")

fun jetzt(): OffsetDateTime = OffsetDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES)
fun heute(): LocalDate = LocalDate.now(ZONE)
fun iso(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
fun zeitpunkt(s: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(s) }.getOrNull()
fun tagVon(s: String): LocalDate? = zeitpunkt(s)?.atZoneSameInstant(ZONE)?.toLocalDate()
fun uhr(s: String?): LocalTime? = runCatching { LocalTime.parse(s!!.trim()) }.getOrNull()
/** "HH:mm" as minutes of the day; "24:00" is the end of the day. */
fun minuten(s: String?): Int? = if (s?.trim() == "24:00") 24 * 60 else uhr(s)?.let { it.toSecondOfDay() / 60 }
fun hm(m: Int) = "%02d:%02d".format(m / 60, m % 60)
fun datum(s: String?): LocalDate? = runCatching { LocalDate.parse(s!!.trim()) }.getOrNull()
fun wochentag(d: LocalDate) = WOCHENTAGE[d.dayOfWeek.value - 1]
fun tagLang(d: LocalDate): String =
    wochentag(d) + ", " + d.format(DateTimeFormatter.ofPattern("d. MMMM", java.util.Locale.GERMANY))

/** Seed times are relative to today: "-2 10:15" is two days ago at 10:15, "+5" five days on. */
fun seedZeit(s: String): String {
    val m = Regex("^([+-]\\d+)(?: (\\d{1,2}:\\d{2}))?$").find(s.trim()) ?: return s
    val d = heute().plusDays(m.groupValues[1].toLong())
    val u = uhr(m.groupValues[2].ifEmpty { "12:00" }.padStart(5, '0')) ?: LocalTime.NOON
    return iso(d.atTime(u).atZone(ZONE).toOffsetDateTime())
}

/** A refusal: the status and the JSON body that go back to the app. */
class Abweisung(val status: Int, val json: JSONObject) : Exception(json.toString())

fun nein(status: Int, wort: String, vararg mehr: Pair<String, Any>): Nothing =
    throw Abweisung(status, JSONObject().put("fehler", wort).also { j -> mehr.forEach { j.put(it.first, it.second) } })

/** A 422 naming the field, read by the app as "feld:<name>". */
fun feld(name: String, satz: String): Nothing =
    throw Abweisung(422, JSONObject().put("message", satz).put("errors", JSONObject().put(name, JSONArray().put(satz))))

fun ergebnis(ok: Boolean, code: String, satz: String = ""): JSONObject =
    JSONObject().put("ok", ok).put("code", code).put("satz", satz)

/** Not done: the app reads the {"ok":false,…} body as its result. */
fun nichtGetan(code: String, satz: String, status: Int = 422): Nothing = throw Abweisung(status, ergebnis(false, code, satz))

/** Bytes with their type, answered with status 200 and a Content-Length. */
class Datei(val bytes: ByteArray, val mime: String)

fun JSONArray?.objekte(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray?.zahlen(): List<Int> = if (this == null) emptyList() else (0 until length()).map { optInt(it) }
fun JSONObject.liste(n: String): JSONArray = optJSONArray(n) ?: JSONArray().also { put(n, it) }
fun JSONObject.objekt(n: String): JSONObject = optJSONObject(n) ?: JSONObject().also { put(n, it) }
fun JSONObject.text(n: String): String = if (isNull(n)) "" else optString(n)
/** Copies the named fields of [q] as text. */
fun JSONObject.wie(q: JSONObject, vararg n: String): JSONObject = apply { n.forEach { put(it, q.text(it)) } }
fun JSONArray.entfernen(weg: (JSONObject) -> Boolean) {
    for (i in length() - 1 downTo 0) if (optJSONObject(i)?.let(weg) == true) remove(i)
}

fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
fun zeichenFolge(laenge: Int, aus: String) = (1..laenge).map { aus[zufall.nextInt(aus.length)] }.joinToString("")

/** The Luhn check that the stub's 12-digit me codes carry in their last digit. */
fun luhn(z: String): Boolean = z.reversed().mapIndexed { i, c ->
    val d = c - '0'
    if (i % 2 == 1) (2 * d).let { if (it > 9) it - 9 else it } else d
}.sum() % 10 == 0

fun emailOk(s: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(s)

/** A one-page PDF (Helvetica, WinAnsi) with a title and lines of text. */
fun pdf(titel: String, zeilen: List<String>): ByteArray {
    fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        .map { if (it.code in 32..255) it else '?' }.joinToString("")
    val inhalt = StringBuilder("BT /F1 16 Tf 56 780 Td (${esc(titel)}) Tj /F1 11 Tf 0 -28 Td 14 TL\n")
    zeilen.flatMap { it.chunked(90) }.take(48).forEach { inhalt.append("(${esc(it)}) Tj T*\n") }
    inhalt.append("ET")
    val strom = inhalt.toString().toByteArray(Charsets.ISO_8859_1)
    val objekte = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    val aus = ByteArrayOutputStream()
    val lagen = mutableListOf<Int>()
    fun schreib(s: String) = aus.write(s.toByteArray(Charsets.ISO_8859_1))
    schreib("%PDF-1.4\n")
    objekte.forEachIndexed { i, o -> lagen += aus.size(); schreib("${i + 1} 0 obj\n$o\nendobj\n") }
    lagen += aus.size()
    schreib("5 0 obj\n<< /Length ${strom.size} >>\nstream\n"); aus.write(strom); schreib("\nendstream\nendobj\n")
    val xref = aus.size()
    schreib("xref\n0 6\n0000000000 65535 f \n")
    lagen.forEach { schreib("%010d 00000 n \n".format(it)) }
    schreib("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return aus.toByteArray()
}
