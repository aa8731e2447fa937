package de.evmenix.familie.daten

/**
 * Equality compares every field, including the order of wer.
 */
data class Reaktion(
    val zeichen: String,
    val bild: String,
    val anzahl: Int,
    val ich: Boolean,
    val wer: List<String>,
)
