package de.evmenix.familie.daten

/** Eine vorgeschlagene Verlegung: bisheriger und neuer Termin als Text, beantwortet über token. */
data class Umplanung(val altLabel: String, val neuLabel: String, val token: String, val terminId: Int)
