package de.evmenix.familie.daten

/**
 * A report section: its key and title.
 */
data class Abschnitt(val key: String, val titel: String)
