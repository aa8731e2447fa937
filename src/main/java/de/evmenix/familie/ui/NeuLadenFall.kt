package de.evmenix.familie.ui

import de.evmenix.familie.daten.Sitzung

/** Laedt den Fall neu. */
internal suspend fun neuLadenFall(sitzung: Sitzung, fallId: Int) { sitzung.fallLaden(fallId) }
