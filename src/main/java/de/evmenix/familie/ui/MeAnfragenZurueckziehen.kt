/*
 * Withdraws the given entry by passing only its id to the session.
 */
package de.evmenix.familie.ui

import de.evmenix.familie.daten.MeAusgang
import de.evmenix.familie.daten.Sitzung

suspend fun meAnfragenZurueckziehen(
    sitzung: Sitzung,
    einer: MeAusgang,
) {
    sitzung.meZurueckziehen(einer.id)
}
