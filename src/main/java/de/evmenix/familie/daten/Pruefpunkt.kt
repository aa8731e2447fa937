package de.evmenix.familie.daten

/**
 * One point of the appointment check: what was checked, whether it passed, and a hint.
 */
data class Pruefpunkt(val label: String, val ok: Boolean, val hinweis: String)
