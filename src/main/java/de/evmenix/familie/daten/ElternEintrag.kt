package de.evmenix.familie.daten

/**
 * Only datei and antwortAuf can be null; the last seven fields have defaults and may be omitted.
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
