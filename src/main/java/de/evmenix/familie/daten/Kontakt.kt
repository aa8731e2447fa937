package de.evmenix.familie.daten

/** Die gemeldeten Kontaktdaten. */
data class Kontakt(val telefon: String, val email: String, val adresse: String)
