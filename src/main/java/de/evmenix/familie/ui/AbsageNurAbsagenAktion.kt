/*
 * Cancels the appointment via the session with only the entered reason, then stores the result and
 * clears the sending flag; unlike absageMitErsatz, it does not check for the ersatz_offen code.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.daten.Termin

/** Absage ohne Datum und Startzeit, nur mit dem eingegebenen Grund. */
internal suspend fun nurAbsagenAktion(
    sitzung: Sitzung, fallId: Int, termin: Termin,
    onErfolg: () -> Unit,
    grundState: MutableState<String>, ergebnisState: MutableState<Ergebnis?>,
    sendetState: MutableState<Boolean>,
) {
    val ergebnis = sitzung.absagen(fallId, termin.id, grundState.value, null, null)
    ergebnisState.value = ergebnis
    // Cleared whether or not the cancellation succeeded.
    sendetState.value = false
    if (ergebnis.ok) onErfolg()
}
