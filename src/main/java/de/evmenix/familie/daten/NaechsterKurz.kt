package de.evmenix.familie.daten

/** Der nächste Termin in der Übersicht; datum zum Zeigen, isoDatum wie vom Server. */
data class NaechsterKurz(
    val datum: String,
    val wochentag: String,
    val zeit: String,
    val art: String,
    val ort: String,
    val isoDatum: String,
)
