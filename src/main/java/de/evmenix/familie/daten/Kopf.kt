package de.evmenix.familie.daten

/**
 * Equality, hashCode and copy compare all five fields, including id.
 */
data class Kopf(
    val id: Int,
    val titel: String,
    val rolle: String,
    val statusLabel: String,
    val umgangsform: String
)
