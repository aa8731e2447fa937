package de.evmenix.familie.daten

/**
 * The stop and pause state of the parents' room, as the server reports it.
 */
data class Halt(
    val stoppArt: String?,
    val stoppBis: String,
    val stoppVon: String,
    val pauseEigenBis: String?,
    val pauseMoeglich: Boolean,
    val pauseNein: String,
    val pauseBis: String,
    val andererSatz: String,
)
