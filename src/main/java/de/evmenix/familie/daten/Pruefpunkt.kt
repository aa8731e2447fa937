package de.evmenix.familie.daten

/**
 * Nothing here ties each point's ok flag to Pruefergebnis.ok.
 */
data class Pruefpunkt(val label: String, val ok: Boolean, val hinweis: String)
