package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

/**
 * Antwort auf ein Umplanungs-Angebot an den Server geben. Das Ergebnis wird
 * gemerkt, der Sendezustand zurueckgesetzt und danach der Fall neu geladen.
 */
internal suspend fun umplanungAntworten(
    sitzung: Sitzung, id: Int, token: String, ja: Boolean,
    umplanungErgebnis: MutableState<Ergebnis?>,
    umplanungSendet: MutableState<String?>
) {
    val ergebnis = sitzung.umplanungAntworten(id, token, ja)
    umplanungErgebnis.value = ergebnis
    // Cleared after the result is stored, whatever the outcome.
    umplanungSendet.value = null
    // The case is reloaded whether or not the answer succeeded.
    sitzung.fallLaden(id)
}
