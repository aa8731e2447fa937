package de.evmenix.familie.daten

/** Ein Bericht mit Abschnitten und Verlauf. */
data class Bericht(
    val id: Int,
    val titel: String,
    val typ: String,
    val zeitraum: String,
    val vorab: Boolean,
    val abschnitte: List<Abschnitt>,
    val faden: List<BerichtEintrag>, // der Verlauf
)
