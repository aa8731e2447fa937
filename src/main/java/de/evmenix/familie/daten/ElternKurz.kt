package de.evmenix.familie.daten

/**
 * The parents' room summary of a case in the case list.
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
