/*
 * Builds contact data from three optional text states, reports it through the session, then
 * publishes the outcome.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Kontakt
import de.evmenix.familie.daten.Sitzung

/** Die gemeldeten Kontaktdaten senden. */
internal suspend fun kontaktAbsenden(
    sitzung: Sitzung,
    telefon: MutableState<String?>, email: MutableState<String?>, adresse: MutableState<String?>,
    sendet: MutableState<Boolean>, ergebnis: MutableState<Ergebnis?>,
) {
    // A null field is sent as an empty string rather than left out.
    val kontakt = Kontakt(
        telefon = telefon.value ?: "", email = email.value ?: "", adresse = adresse.value ?: "",
    )
    val r = sitzung.kontaktMelden(kontakt)
    // The sending flag is cleared only after the session call returns.
    sendet.value = false
    ergebnis.value = r
}
