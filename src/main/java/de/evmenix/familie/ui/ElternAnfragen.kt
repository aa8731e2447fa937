package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Sitzung

/**
 * Stellt die Elternanfrage zum Fall. Ein leerer Antwortsatz wird als null
 * gemerkt; bei Erfolg wird das Startblatt neu geladen.
 */
internal suspend fun elternAnfragen(
    sitzung: Sitzung, kurz: FallKurz, antwort: MutableState<String?>
) {
    val ergebnis = sitzung.elternAnfrage(kurz.id)
    // Stored even on failure; a blank sentence becomes null.
    setElternAntwort(antwort, ergebnis.satz.ifBlank { null })
    // The start sheet refreshes only after a success.
    if (ergebnis.ok) sitzung.startLaden()
}

private fun setElternAntwort(antwort: MutableState<String?>, wert: String?) { antwort.value = wert }
