package de.evmenix.familie.daten

/**
 * Value type: two entries are equal only when datum, start and label all match.
 */
data class Alternative(val datum: String, val start: String, val label: String)
