package de.evmenix.familie.ui

import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

/** Setzt die Erreichbarkeit und meldet das Ergebnis an [fertig] zurück. */
private class ElternLeisteFachkraftErreichbar(
    private val fertig: (Ergebnis) -> Unit,
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val v: Int,
    private val b: Int
) {
    suspend fun ausfuehren() {
        val ergebnis = sitzung.erreichbarSetzen(fallId, v, b)
        // fertig runs after the call completes and receives the result whether it succeeded or
        // not.
        fertig(ergebnis)
    }
}
