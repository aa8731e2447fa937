package de.evmenix.familie.daten

/**
 * The header of a case sheet: title, role, status label and Umgangsform.
 */
data class Kopf(
    val id: Int,
    val titel: String,
    val rolle: String,
    val statusLabel: String,
    val umgangsform: String
)
