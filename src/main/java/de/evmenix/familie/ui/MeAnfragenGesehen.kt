/*
 * Marks the given entry as seen by passing its id to the session.
 */
package de.evmenix.familie.ui

import de.evmenix.familie.daten.MeAusgang
import de.evmenix.familie.daten.Sitzung

suspend fun meAnfragenGesehen(
    sitzung: Sitzung,
    einer: MeAusgang,
) {
    sitzung.meGesehen(einer.id)
}
