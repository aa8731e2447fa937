package de.evmenix.familie.daten

/**
 * Equality compares all six fields, including both lists element by element.
 */
data class Pruefergebnis(
    val ok: Boolean,
    val grund: String,
    val label: String,
    val ende: String,
    val punkte: List<Pruefpunkt>,
    val alternativen: List<Alternative>,
)
