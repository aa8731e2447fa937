/*
 * Sends feedback text, type and section for one report of a case through the session, then records
 * the result.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.Bericht
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

/** Die Rueckmeldung zum Bericht senden. */
internal suspend fun rueckmeldungAbsenden(
    sitzung: Sitzung, fallId: Int, b: Bericht, onErfolg: () -> Unit,
    text: MutableState<String>, art: MutableState<String>, abschnitt: MutableState<String>,
    sendet: MutableState<Boolean>, ergebnis: MutableState<Ergebnis?>,
) {
    val r = sitzung.berichtRueckmelden(
        fallId, b.id, text.value, art.value, abschnitt.value,
    )
    // Both states are set before onErfolg runs, so the callback already sees the finished send.
    sendet.value = false
    ergebnis.value = r
    // A failed result only stays in ergebnis, and onErfolg is skipped.
    if (r.ok) onErfolg()
}
