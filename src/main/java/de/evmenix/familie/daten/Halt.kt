package de.evmenix.familie.daten

/**
 * Plain value holder; data class supplies equality, hashCode and copy.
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
