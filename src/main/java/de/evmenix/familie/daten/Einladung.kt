package de.evmenix.familie.daten

/** Der Einladungs-Code einer Familie. */
data class Einladung(
    val stand: String,
    val code: String = "",
    val bis: String = "",
)
