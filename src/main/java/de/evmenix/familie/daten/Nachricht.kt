package de.evmenix.familie.daten

/** Eine Chat-Nachricht; am ist ISO mit Versatz, terminId 0 ohne Termin. */
data class Nachricht(
    val id: Int,
    val vonFachkraft: Boolean,
    val autor: String,
    val text: String,
    val am: String,
    val terminId: Int,
    val reaktionen: List<Reaktion>,
    val antwortAuf: Zitat?,
)
