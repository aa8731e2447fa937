package de.evmenix.familie.daten

/** Ein Eintrag im Bericht-Verlauf. */
data class BerichtEintrag(
    val ich: Boolean,
    val wer: String,
    val art: String,
    val text: String,
    val abschnitt: String,
    val am: String,
    val erledigt: Boolean,
)
