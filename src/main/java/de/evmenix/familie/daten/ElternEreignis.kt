package de.evmenix.familie.daten

/**
 * An event in the parents' room diary, such as a proposal and its state.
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
