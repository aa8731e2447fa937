package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Sitzung

/**
 * Bestätigt die Vorschau und übernimmt die Rückmeldung der Sitzung als Fehlertext.
 */
suspend fun bestaetigenVorschau(
    sitzung: Sitzung,
    fehler: MutableState<String?>,
) {
    // The returned text replaces any earlier message instead of adding to it.
    fehler.value = sitzung.vorschauBestaetigen()
}
