package de.evmenix.familie.daten

import java.time.LocalDate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Der me-Code: zwölf Ziffern, die letzte ist eine Prüfziffer nach Luhn.
 * Dazu das wechselnde Zeichen für den QR-Code und das Geburtsdatum als ISO.
 */
object MeZeichen {

    /** Ein Takt des QR-Zeichens dauert 30 Sekunden. */
    private const val TAKT_MS = 30_000L

    /** Nur die Ziffern des Textes. */
    fun ziffern(text: String): String = text.filter { it in '0'..'9' }

    /** Die Ziffern in Vierergruppen, etwa "0000 0000 0000". */
    fun anzeige(code: String): String = ziffern(code).chunked(4).joinToString(" ")

    /** Zwölf Ziffern mit stimmender Prüfziffer. */
    fun gueltig(ziffern: String): Boolean {
        if (ziffern.length != 12 || ziffern.any { it !in '0'..'9' }) return false
        // Luhn: von rechts jede zweite Ziffer verdoppeln, die Summe muss durch 10 teilbar sein.
        val summe = ziffern.reversed().mapIndexed { i, c ->
            val z = (c - '0') * (if (i % 2 == 1) 2 else 1)
            if (z > 9) z - 9 else z
        }.sum()
        return summe % 10 == 0
    }

    /** Der laufende Takt. */
    fun takt(): Long = System.currentTimeMillis() / TAKT_MS

    /**
     * Der Inhalt des QR-Codes im Takt: "code:takt:pin", die Pin sind sechs
     * Ziffern aus HMAC-SHA256 mit dem QR-Geheimnis über "code:takt".
     */
    fun zeichen(code: String, qr: String, takt: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(qr.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val h = mac.doFinal("$code:$takt".toByteArray(Charsets.UTF_8))
        val zahl = ((h[0].toInt() and 0x7f) shl 24) or ((h[1].toInt() and 0xff) shl 16) or
            ((h[2].toInt() and 0xff) shl 8) or (h[3].toInt() and 0xff)
        return "$code:$takt:" + (zahl % 1_000_000).toString().padStart(6, '0')
    }

    /** "TT.MM.JJJJ" als "JJJJ-MM-TT"; null, wenn es kein echtes Datum ist. */
    fun datumIso(text: String): String? {
        val teile = text.trim().split('.')
        if (teile.size != 3) return null
        val (t, m, j) = teile.map { it.toIntOrNull() ?: return null }
        return runCatching { LocalDate.of(j, m, t).toString() }.getOrNull()
    }
}
