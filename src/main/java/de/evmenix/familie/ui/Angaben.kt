package de.evmenix.familie.ui

/** Eingaben des Formulars: Vorname, Nachname und E-Mail. */
data class Angaben(
    val vorname: String,
    val nachname: String,
    val email: String,
)
