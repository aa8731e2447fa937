package de.evmenix.familie.daten

/**
 * An alternative slot offered by the appointment check: date, start and label.
 */
data class Alternative(val datum: String, val start: String, val label: String)
