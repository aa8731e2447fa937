package de.evmenix.familie.daten

/**
 * No field has a default, so every one must be passed.
 */
data class ElternEreignis(
    val art: String,
    val id: Int,
    val am: String,
    val stufe: String,
    val wort: String,
    val von: String,
    val vonName: String,
    val status: String,
    val ichZugestimmt: Boolean,
    val wartetAuf: List<String>,
    val satz: String,
)
