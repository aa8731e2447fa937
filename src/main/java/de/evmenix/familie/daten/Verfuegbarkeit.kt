package de.evmenix.familie.daten

/** Die Verfügbarkeit eines Falls: Personen, Gründe (Wert zu Name) und das vorgeschlagene Ab-Datum. */
data class Verfuegbarkeit(
    val personen: List<ZeitPerson>,
    val gruende: List<Pair<String, String>>,
    val abVorgabe: String,
)
