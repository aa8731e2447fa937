package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin

/** Absage mit Datum und Startzeit; meldet zurück, ob die Ersatz-Suche offen ist. */
internal suspend fun absageMitErsatz(
    sitzung: Sitzung, fallId: Int, termin: Termin, datum: String, start: String,
    onErfolg: () -> Unit,
    grundState: MutableState<String>, ergebnisState: MutableState<Ergebnis?>,
    sendetState: MutableState<Boolean>, ersatzOffenState: MutableState<Boolean>,
    vorschlagenState: MutableState<Boolean>,
) {
    // The reason is read once, when the call starts. Edits made while the call suspends are not
    // sent.
    val ergebnis = sitzung.absagen(fallId, termin.id, grundState.value, datum, start)
    ergebnisState.value = ergebnis
    // The sending flag is cleared whatever the outcome, so a failed cancellation still ends the
    // sending state.
    sendetState.value = false
    // Ersatz noch offen → Ersatz-Hinweis zeigen, Vorschlagen schließen
    if (ergebnis.code == "ersatz_offen") {
        ersatzOffenState.value = true
        vorschlagenState.value = false
    }
    // Gelungen → Rückmeldung an den Aufrufer
    if (ergebnis.ok) onErfolg()
}
