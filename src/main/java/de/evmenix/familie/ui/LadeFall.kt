package de.evmenix.familie.ui

import de.evmenix.familie.daten.Sitzung

/** Laedt den Fall mit der gegebenen Id. */
internal suspend fun ladeFall(sitzung: Sitzung, id: Int) { sitzung.fallLaden(id) }
