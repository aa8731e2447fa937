package de.evmenix.familie.daten

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Die Regel der Sperre, ohne Android: wann gesperrt wird, welcher Code
 * gilt, und der gesalzene Fingerabdruck, der statt des Codes gespeichert
 * wird.
 */
object Sperrregel {
    const val FEHLVERSUCHE = 5
    const val PAUSE_MS = 30_000L

    /** Ab so viel Hinten-Zeit gilt "lange weg". */
    const val HINTEN_HOECHSTENS_MS = 600_000L / 2

    /**
     * Bei aktiver Sperre wird nach einem frischen Start immer gesperrt,
     * sonst nur, wenn die App lange genug im Hintergrund war.
     */
    fun mussSperren(
        an: Boolean,
        frischGestartet: Boolean,
        hintenSeit: Long?,
        jetzt: Long,
    ): Boolean =
        an &&
            when {
                // A fresh start locks regardless of any background time.
                frischGestartet -> true
                // Never in the background means no lock; otherwise, for example, leaving at 1000
                // and returning at 301000 locks.
                hintenSeit == null -> false
                else -> jetzt - hintenSeit >= HINTEN_HOECHSTENS_MS
            }

    /** Vier Ziffern. */
    fun codeGueltig(code: String): Boolean = code.length == 4 && code.all { it in '0'..'9' }

    /** Salz und Fingerabdruck — der Code selbst wird NIE gespeichert. */
    fun hashErzeugen(
        code: String,
        salz: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
    ): String {
        val enc = Base64.getEncoder()
        // Stored as salt:hash in Base64; standard Base64 has no colon, so hashPasst can split
        // there.
        return "${enc.encodeToString(salz)}:${enc.encodeToString(ableiten(code, salz))}"
    }

    fun hashPasst(
        code: String,
        gespeichert: String?,
    ): Boolean {
        // A missing value or one without the separator never matches.
        if (gespeichert == null || ':' !in gespeichert) return false
        return try {
            val dec = Base64.getDecoder()
            val salz = dec.decode(gespeichert.substringBefore(':'))
            val erwartet = dec.decode(gespeichert.substringAfter(':'))
            // MessageDigest.isEqual statt ==: ein Vergleich, der beim
            // ersten Unterschied abbricht, verrät sich über die Zeit.
            MessageDigest.isEqual(erwartet, ableiten(code, salz))
        } catch (_: IllegalArgumentException) {
            // Malformed Base64 in either part is a mismatch, not an exception.
            false
        }
    }

    /**
     * Stored hashes depend on 20000 iterations and 256 bits; changing either breaks every saved
     * code.
     */
    private fun ableiten(
        code: String,
        salz: ByteArray,
    ): ByteArray =
        SecretKeyFactory
            .getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), salz, 20_000, 256))
            .encoded
}
