package de.evmenix.familie.daten

/**
 * The result of an appointment check, with the points checked and alternative slots.
 */
data class Pruefergebnis(
    val ok: Boolean,
    val grund: String,
    val label: String,
    val ende: String,
    val punkte: List<Pruefpunkt>,
    val alternativen: List<Alternative>,
)
