package de.evmenix.familie.ui

import de.evmenix.familie.daten.MeAusgang
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.delay

suspend fun meAnfragenVerzoegert(
    sitzung: Sitzung,
    einer: MeAusgang,
) {
    // Wait four seconds before marking the request as seen
    delay(4000)
    // If the calling coroutine is cancelled during the delay, meGesehen never runs.
    sitzung.meGesehen(einer.id)
}
