package de.evmenix.familie.daten

/**
 * Value type: equality and hashCode compare both key and titel.
 */
data class Abschnitt(val key: String, val titel: String)
