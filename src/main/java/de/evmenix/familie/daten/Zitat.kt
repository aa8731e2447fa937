package de.evmenix.familie.daten

/** Ein Zitat-Beitrag: wer etwas gesagt hat und der Text dazu. */
data class Zitat(val id: Int, val wer: String, val text: String)
