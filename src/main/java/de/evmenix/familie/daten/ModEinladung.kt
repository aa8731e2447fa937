package de.evmenix.familie.daten

/** Die Einladung an eine Moderation: Link und Frist. */
data class ModEinladung(val link: String, val bis: String)
