/*
 * Sends a reaction for one parent entry through the session and updates Compose state according to
 * the outcome.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.ElternEintrag
import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

suspend fun elternReaktion(
    sitzung: Sitzung,
    fallId: Int,
    eintrag: ElternEintrag,
    zeichen: String,
    versuch: MutableIntState,
    ergebnis: MutableState<Ergebnis?>,
) {
    val wert = sitzung.elternReaktion(fallId, eintrag.id, zeichen)
    // Success only increments the counter; only a failed result is written to ergebnis, which
    // otherwise keeps its old value.
    if (wert.ok)
        versuch.intValue += 1
    else
        ergebnis.value = wert
}
