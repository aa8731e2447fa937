package de.evmenix.familie.ui

import de.evmenix.familie.daten.Sitzung

/** Den Anlauf erneut versuchen. */
internal suspend fun nochEinmalVersuchen(sitzung: Sitzung) {
    // Suspends until the session's own retry returns.
    sitzung.nochEinmalVersuchen()
}
