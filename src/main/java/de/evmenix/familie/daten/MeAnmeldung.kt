package de.evmenix.familie.daten

/** Die Anmeldung aus [MeStand.anmelden]. */
data class MeAnmeldung(
    val id: Int,
    val adresse: String,
    val code: String,
    val ohneFachstelle: Boolean
)
