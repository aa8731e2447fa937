package de.evmenix.familie.ui

import androidx.compose.runtime.MutableState
import de.evmenix.familie.daten.FallKurz
import de.evmenix.familie.daten.Sitzung

/**
 * Erzeugt die Einladung zu einem Fall. Waehrend der Anfrage ist [laeuft] gesetzt;
 * bei Misserfolg landet der Fehlercode in [fehler], bei Erfolg wird er geleert.
 */
internal suspend fun erzeugeEinladung(
    sitzung: Sitzung, kurz: FallKurz, laeuft: MutableState<Boolean>,
    fehler: MutableState<String?>
) {
    // Cleared again only after the error is set, so idle already shows this outcome.
    setEinladungLaeuft(laeuft, true)
    val ergebnis = sitzung.einladungErzeugen(kurz.id)
    // A success clears an earlier attempt's error.
    setEinladungFehler(fehler, if (ergebnis.ok) null else ergebnis.code)
    setEinladungLaeuft(laeuft, false)
}

private fun setEinladungLaeuft(laeuft: MutableState<Boolean>, wert: Boolean) { laeuft.value = wert }

private fun setEinladungFehler(fehler: MutableState<String?>, wert: String?) { fehler.value = wert }
