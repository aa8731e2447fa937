/*
 * Answers one request via the session, setting a busy flag around the call and keeping its error
 * text.
 */
package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.MeAnfrage
import de.evmenix.familie.daten.Sitzung

suspend fun anfrageKarteAntwort(
    sitzung: Sitzung,
    anfrage: MeAnfrage,
    fachstelle: Boolean,
    laeuft: MutableState<Boolean>,
    fehler: MutableState<String?>,
    nichtVerbunden: MutableState<String?>,
) {
    laeuft.value = true
    fehler.value = sitzung.meAntworten(anfrage.id, false, false)
    laeuft.value = false
    // Only on success and when fachstelle is false is the request's name recorded.
    if (fehler.value == null && !fachstelle) nichtVerbunden.value = anfrage.name
}
