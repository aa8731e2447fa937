package de.evmenix.familie.daten

/** Ein Eintrag in [MeStand.eingang]. */
data class MeAnfrage(
    val id: Int,
    val art: String,
    val name: String,
    val zusatz: String,
    val geburtsdatum: String
)
