package de.evmenix.familie.daten

/**
 * Das Ergebnis einer Einrichtung: klappte es, oder muss der Nutzer etwas anpassen?
 * `ok:false` bedeutet *nicht passiert*.
 */
data class Ergebnis(
    val ok: Boolean,
    val code: String,
    val satz: String,
)
