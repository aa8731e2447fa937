package de.evmenix.familie.daten

/** Eine noch offene Anfrage an die Fachkraft; am ist ISO mit Versatz. */
data class OffeneAnfrage(val typ: String, val betreff: String, val am: String)
