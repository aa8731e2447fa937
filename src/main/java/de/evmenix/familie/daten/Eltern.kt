package de.evmenix.familie.daten

/**
 * Der Eltern-Raum.
 *
 * [halt] ist der Status-Halt der Seite; null, wenn nichts zu warnen ist.
 */
data class Eltern(
    val status: String,
    val stufe: String,
    val ichZugestimmt: Boolean,
    val anderer: String,
    val heuteFrei: Int,
    val gelesenSatz: Boolean,
    val eintraege: List<ElternEintrag>,
    val neu: Int,
    /** Der Schnellzugriff. */
    val knoepfe: List<String> = emptyList(),
    val knoepfeGesperrt: Boolean = false,
    /** Das Ereignisangebot, falls vorhanden. */
    val vorschlag: ElternVorschlag? = null,
    val ereignisse: List<ElternEreignis> = emptyList(),
    /** Der Status-Halt. Null = nichts zu warnen. */
    val halt: Halt? = null,
    val regelnNeu: Boolean = false,
    val ohneFachstelle: Boolean = false,
    val melden: Boolean = false,
    val moderation: Moderation? = null,
)
