package de.evmenix.familie.ui

import de.evmenix.familie.daten.Sitzung

/**
 * Übernimmt oder verwirft einen Vorschlag direkt aus dem Chat. Das Ergebnis landet im Stand,
 * eine erfolgreiche Übernahme erhöht `versuch`.
 */
suspend fun elternVorschlagImChatAnwenden(
    sitzung: Sitzung,
    fallId: Int,
    vorschlagId: Int,
    uebernehmen: Boolean,
    stand: ElternStand,
) {
    val ergebnis = sitzung.elternVorschlag(fallId, vorschlagId, uebernehmen)
    // The result is stored even on failure; only an ok result increments `versuch`.
    stand.ergebnis = ergebnis
    if (ergebnis.ok) stand.versuch++
}
