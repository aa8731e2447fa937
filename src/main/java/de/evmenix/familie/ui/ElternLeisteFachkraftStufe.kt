package de.evmenix.familie.ui

import de.evmenix.familie.daten.Sitzung

/**
 * Setzt die Elternstufe des Falls, merkt sich das Ergebnis in [stand]
 * und zählt bei Erfolg den Versuch hoch.
 */
private class ElternLeisteFachkraftStufe(
    private val sitzung: Sitzung,
    private val fallId: Int,
    private val s: String,
    private val stand: ElternStand
) {
    suspend fun ausfuehren() {
        val ergebnis = sitzung.elternStufe(fallId, s)
        // The result is stored even on failure; only a successful call increments versuch.
        stand.ergebnis = ergebnis
        if (ergebnis.ok) {
            stand.versuch = stand.versuch + 1
        }
    }
}
