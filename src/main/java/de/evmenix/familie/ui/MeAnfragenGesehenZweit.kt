package de.evmenix.familie.ui

import de.evmenix.familie.daten.MeAusgang
import de.evmenix.familie.daten.Sitzung

suspend fun meAnfragenGesehenZweit(
    sitzung: Sitzung,
    einer: MeAusgang,
) {
    // Same call as meAnfragenGesehen: marks this id as seen without delay.
    sitzung.meGesehen(einer.id)
}
