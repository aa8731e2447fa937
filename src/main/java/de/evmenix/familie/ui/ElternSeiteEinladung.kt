package de.evmenix.familie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

/** Lädt die Eltern zum Fall ein, meldet das Ergebnis an [fertig] und schließt bei Erfolg das Blatt. */
private class ElternSeiteEinladung(
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val fertig: (Ergebnis, String) -> Unit,
    private val ergebnisState: MutableState<Ergebnis?>,
    private val versuchState: MutableIntState,
    private val modBlattState: MutableState<Boolean>
) {
    suspend fun ausfuehren() {
        val (ergebnis, s) = sitzung.elternEinladen(fallId)
        ergebnisState.value = ergebnis
        // ergebnisState is already set when fertig runs, so the callback sees the new result.
        fertig(ergebnis, s)
        // On failure the sheet stays open and versuch is not incremented.
        if (ergebnis.ok) {
            versuchState.intValue = versuchState.intValue + 1
            modBlattState.value = false
        }
    }
}
