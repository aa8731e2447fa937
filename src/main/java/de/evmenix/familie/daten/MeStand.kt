package de.evmenix.familie.daten

/**
 * Stand mit eingegangenen Anfragen, Ausgang, Anmeldung und Sperrdatum.
 */
data class MeStand(
    val code: String,
    val anzeige: String,
    val vorname: String,
    val nachname: String,
    val geburtsdatum: String,
    val eingang: List<MeAnfrage>,
    val ausgang: List<MeAusgang>,
    val anmelden: MeAnmeldung?,
    val gesperrtBis: String,
    val moderatorAuswahl: Boolean
)
