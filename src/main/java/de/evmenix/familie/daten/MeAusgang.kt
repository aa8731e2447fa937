package de.evmenix.familie.daten

/** Ein Eintrag in [MeStand.ausgang]. */
data class MeAusgang(
    val id: Int,
    val code: String,
    val stand: String
)
