package de.evmenix.familie.daten

/**
 * An entry in the parents' room, with an optional file and quoted reply.
 */
data class ElternEintrag(
    val id: Int,
    val vonMir: Boolean,
    val text: String,
    val datei: ElternDatei?,
    val am: String,
    val stand: String,
    val grund: String,
    val vonFachkraft: Boolean = false,
    val weitergegeben: Boolean = false,
    val kommentar: String = "",
    val kommtAn: String = "",
    val reaktionen: List<Reaktion> = emptyList(),
    val antwortAuf: Zitat? = null,
    val vonName: String = "",
)
