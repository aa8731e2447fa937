package de.evmenix.familie.daten

/**
 * Only status, stufe and neu are required; the rest default to false or empty.
 */
data class ElternKurz(
    val status: String,
    val stufe: String,
    val neu: Int,
    val link: Boolean = false,
    val anfrage: Boolean = false,
    val moderator: String = "",
    val wartetAuf: String = "",
)
