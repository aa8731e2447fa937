package de.evmenix.familie.daten

/**
 * Ein Vorschlag zum Lockern der Absprache.
 * [wartetAuf] sind die Namen, die noch zustimmen müssen.
 */
data class ElternVorschlag(
    val id: Int,
    val stufe: String,
    val wort: String,
    val von: String,
    val vonName: String,
    val ichZugestimmt: Boolean,
    val wartetAuf: List<String>,
)
