package de.evmenix.familie.daten

/**
 * A reaction to a message: sign, image, count, whether it is mine, and who reacted.
 */
data class Reaktion(
    val zeichen: String,
    val bild: String,
    val anzahl: Int,
    val ich: Boolean,
    val wer: List<String>,
)
